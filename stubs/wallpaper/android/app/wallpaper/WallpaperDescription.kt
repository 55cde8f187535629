// Stand-in on the test class path: Robolectric 4.18.1's wallpaper shadow names this class, which
// Android SDK 35 lacks; this empty class lets WallpaperManager.setBitmap run under Robolectric.
package android.app.wallpaper

class WallpaperDescription
