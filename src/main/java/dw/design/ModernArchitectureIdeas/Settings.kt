package dw.design.ModernArchitectureIdeas

// The detail screen shows its step bar (Prev, the counter, Next) when this is true.
const val TAB_STEP_INFO_BUTTON = true

// The detail screen shows its action button (set as wallpaper, share, download) when this is true.
const val ACTION_BUTTON = true

// The post server that ApiService asks; it points at this machine, where stubs/server listens.
const val BASE_URL = "http://localhost:8089/"
