package app.evviria.app;

/** Verse-of-the-day widget in the compact size. Renders the compact layout;
 *  shares everything else with VodWidgetProvider. */
public class VodWidgetCompactProvider extends VodWidgetProvider {
}
