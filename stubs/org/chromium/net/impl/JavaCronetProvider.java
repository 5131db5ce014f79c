/*
 * Stand-in for Cronet's pure-Java fallback provider (org.chromium.net:cronet-fallback, which Maven
 * Central serves at no version). Its engine does its requests with the JVM's HttpURLConnection
 * (openConnection); the builder keeps the settings it is given. What cronet-api's abstract classes
 * force beyond that throws UnsupportedOperationException.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class JavaCronetProvider extends CronetProvider {
    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new JavaEngineBuilder());
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return "141.7340.3-java";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** The settings an engine was built with. */
    public static final class JavaEngineBuilder extends ICronetEngineBuilder {
        String userAgent = "";
        String storagePath;
        final List<String> quicHints = new ArrayList<>();

        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiration) { return this; }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { quicHints.add(host + ":" + port); return this; }
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) { return this; }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return this; }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
        @Override public ICronetEngineBuilder setStoragePath(String value) { storagePath = value; return this; }
        @Override public ICronetEngineBuilder setUserAgent(String value) { userAgent = value; return this; }
        @Override public String getDefaultUserAgent() { return "Cronet/java"; }
        @Override public ExperimentalCronetEngine build() { return new JavaCronetEngine(this); }
    }

    /** An engine whose connections are the JVM's own. */
    public static final class JavaCronetEngine extends ExperimentalCronetEngine {
        private final String userAgent;
        public final String storagePath;
        public final List<String> quicHints;

        JavaCronetEngine(JavaEngineBuilder builder) {
            userAgent = builder.userAgent.isEmpty() ? builder.getDefaultUserAgent() : builder.userAgent;
            storagePath = builder.storagePath;
            quicHints = new ArrayList<>(builder.quicHints);
        }

        @Override public String getVersionString() { return "Cronet/141.7340.3@java"; }
        @Override public void shutdown() { }
        @Override public void startNetLogToFile(String fileName, boolean logAll) { }
        @Override public void stopNetLog() { }
        @Override public byte[] getGlobalMetricsDeltas() { return new byte[0]; }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            return connection;
        }

        @Override public URLStreamHandlerFactory createURLStreamHandlerFactory() { throw new UnsupportedOperationException(); }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("use openConnection");
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException();
        }
    }
}
