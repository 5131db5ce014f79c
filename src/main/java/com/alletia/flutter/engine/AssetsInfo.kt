package com.alletia.flutter.engine

import java.io.File

/** The extracted Flutter assets: their folder and how many files it holds. */
class AssetsInfo(val dir: File, val fileCount: Int)
