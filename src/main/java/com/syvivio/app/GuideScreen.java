package com.syvivio.app;

final class GuideScreen {
    static void show(MainActivity a) { throw new UnsupportedOperationException(); }
}
