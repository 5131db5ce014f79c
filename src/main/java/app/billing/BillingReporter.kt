/*
 * Queries in-app purchases and logs them, but only when the billing Purchase class can be found, a
 * wrapper instance exists and its service is connected. Either the history query or the
 * current-purchases query runs, and its callback routes through a flush method into clearPending.
 * That method logs the wrapper's shared purchaseDetails with its productDetails and then empties
 * purchaseDetails. Every entry point returns early when ErrorGuard reports this object disabled,
 * and hands any Throwable to ErrorGuard.handle.
 */
package app.billing

import android.content.Context
import safety.ErrorGuard

/**
 * Billing 库存在且服务已连接时查询 inapp 购买，查询完成后上报并清空待处理购买。
 */
object BillingReporter {

  /** 上报已查询到的购买后清空待处理购买 */
  private fun clearPending() {
    if (ErrorGuard.isDisabled(this)) return
    try {
      PurchaseLogger.logPurchases(BillingClientWrapper.purchaseDetails, BillingClientWrapper.productDetails)
      // The clear runs only after logging returns. If logging throws, the entries stay in
      // purchaseDetails for the next flush.
      BillingClientWrapper.purchaseDetails.clear()
    } catch (t: Throwable) {
      ErrorGuard.handle(t, this)
    }
  }

  @JvmStatic
  fun reportPurchases(context: Context) {
    if (ErrorGuard.isDisabled(BillingReporter::class.java)) return
    try {
      // When the class is missing, the method returns before a wrapper is requested.
      if (BillingReflection.findClass("com.android.billingclient.api.Purchase") == null) return
      val wrapper = BillingClientWrapper.getInstance(context) ?: return
      if (!BillingClientWrapper.serviceConnected.get()) return
      // One query runs per call, always for type "inapp": history when shouldQueryHistory is true,
      // otherwise current purchases.
      if (PurchaseLogger.shouldQueryHistory()) {
        wrapper.queryPurchaseHistory("inapp") { flushInApp() }
        return
      }
      wrapper.queryPurchases("inapp") { flushSubs() }
    } catch (t: Throwable) {
      ErrorGuard.handle(t, BillingReporter::class.java)
    }
  }

  private fun flushInApp() {
    if (ErrorGuard.isDisabled(BillingReporter::class.java)) return
    try {
      clearPending()
    } catch (t: Throwable) {
      ErrorGuard.handle(t, BillingReporter::class.java)
    }
  }

  private fun flushSubs() {
    if (ErrorGuard.isDisabled(BillingReporter::class.java)) return
    try {
      clearPending()
    } catch (t: Throwable) {
      ErrorGuard.handle(t, BillingReporter::class.java)
    }
  }
}
