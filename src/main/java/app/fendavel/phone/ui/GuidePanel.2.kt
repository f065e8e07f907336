/*
 * Builds the offline-translation section of the guide panel. A companion helper picks one of two
 * text variants by a boolean flag and hands its heading and paragraphs to the panel's section
 * call. The helper takes the panel explicitly, so the caller must pass the GuidePanel instance to
 * fill.
 */
package app.fendavel.phone.ui

class GuidePanel(private val activity: MainActivity) : Panel() {

    companion object {
        // Fills the offline translation section; Xbox remote play always needs internet,
        // so its variant only covers the offline package.
        private fun refreshNoInternet(panel: GuidePanel, xbox: Boolean) {
            // The flag selects a variant; only one section is added per call.
            if (xbox) {
                panel.section(
                    "ترجمهٔ آفلاین (بستهٔ کامل)",
                    "نسخهٔ کامل آفلاین حدود ۴۶۰ هزار جمله دارد و حجم آن حدود ۵۰ مگابایت است.",
                    "این نسخه فقط یک بار روی گوشی دانلود می‌شود و ترجمه از خود گوشی می‌آید، برای همین فوری‌تر است و اینترنت کمتری می‌خواهد.",
                    "برای دانلود به این بخش بروید: «بازی» › «منبع ترجمه» › «ترجمهٔ آفلاین».",
                    "صبر کنید تا دانلود ۱۰۰٪ شود و «نسخهٔ کامل آفلاین ✓» بیاید.",
                    "بهتر است دانلود را با وای‌فای انجام دهید.",
                    "ایکس‌باکس خودش برای ریموت به اینترنت نیاز دارد؛ پس با ایکس‌باکس بازی بدون اینترنت ممکن نیست.",
                    "ولی ترجمه با بستهٔ آفلاین اینترنت نمی‌خواهد."
                )
                // Without this early return, the non-flag section below would also be added,
                // giving the panel two offline sections.
                return
            }
            // This is the default path when the flag is false. Its first string reads as a
            // heading. The rest is a longer set of steps: download the package, unplug the modem's
            // internet line, turn off mobile data, and stay on the Wi-Fi network that has no
            // internet.
            panel.section(
                "بدون اینترنت: ترجمهٔ آفلاین",
                "ترجمه بدون اینترنت هم کار می‌کند. کافی است نسخهٔ کامل آفلاین (حدود ۴۶۰ هزار جمله، حدود ۵۰ مگابایت) را یک بار روی گوشی دانلود کنید.",
                "۱) تا وقتی اینترنت دارید، با حساب گیمفا وارد شده باشید و قدم‌های ۱ تا ۵ (وصل کردن به PS5) را هم با اینترنت تمام کنید.",
                "حالا به این مسیر بروید: «بازی» › «منبع ترجمه» › «ترجمهٔ آفلاین». صبر کنید تا ۱۰۰٪ شود و «نسخهٔ کامل آفلاین ✓» بیاید.",
                "۲) از این به بعد ترجمه از خود گوشی می‌آید و اینترنت لازم نیست.",
                "اکانت آفلاین با مودم: سیم تلفن (یا کابل اینترنت) را از مودم بکشید.",
                "وای‌فای مودم روشن می‌ماند و PS5 و گوشی روی آن هستند، ولی هیچ‌کدام اینترنت ندارند؛ پس PS5 به اینترنت نمی‌رسد و ترجمه از بستهٔ آفلاین می‌آید.",
                "در این حالت اینترنت سیم‌کارت (Mobile data) گوشی را هم خاموش کنید؛ وگرنه اندروید ممکن است برنامه را از اینترنت سیم‌کارت ببرد و PS5 پیدا نشود.",
                "اگر گوشی گفت «این وای‌فای اینترنت ندارد»، «ماندن در این شبکه» (Stay connected / Keep) را بزنید.",
                "در سامسونگ: Settings › Connections › Wi-Fi › Intelligent Wi-Fi › «Switch to mobile data» را خاموش کنید.",
                "بدون مودم: بخش «بدون مودم: هات‌اسپات گوشی» را با اینترنت سیم‌کارت خاموش انجام دهید.",
                "بدون اینترنت: دوبله (صدا از سرور گیمفا است) و جمله‌هایی که در بسته نیستند نمی‌آیند؛ بقیه کار می‌کند.",
                "هر چند وقت یک بار با اینترنت برنامه را باز کنید تا برنامه و بسته به‌روز شوند."
            )
        }
    }
}
