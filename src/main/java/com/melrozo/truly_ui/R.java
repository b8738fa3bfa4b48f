package com.melrozo.truly_ui;

/**
 * Android 库模块的占位 R 类。
 */
public final class R {
    private R() {}
}
