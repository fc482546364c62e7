package kr.co.garmerio.health

import android.os.Build

/**
 * O_MR1 is API level 27, Android 8.1.
 */
const val MIN_SUPPORTED_SDK = Build.VERSION_CODES.O_MR1
