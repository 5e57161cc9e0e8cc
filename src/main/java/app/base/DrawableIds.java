/*
 * Aliases drawable resource ids from R.drawable under field names in this package, so callers pick
 * icons without importing R. The fields come in families: expand arrows, file-type icons plus a
 * folder, progress, radio and start icons. Most come as a dark and a light variant, and the caller
 * chooses between them.
 */
package app.base;

import com.brinodex.app.R;

public final class DrawableIds {
    /**
     * Three expand arrow drawables: dark, light and paused. The paused one has no dark or light
     * variant.
     */
    public static final int expand_arrow_dark = R.drawable.expand_arrow_dark;
    public static final int expand_arrow_light = R.drawable.expand_arrow_light;
    public static final int expand_arrow_paused = R.drawable.expand_arrow_paused;
    /**
     * File-type icons, one per kind, with icon_file_generic as the one not tied to a kind.
     */
    public static final int icon_file_archive = R.drawable.icon_file_archive;
    public static final int icon_file_audio = R.drawable.icon_file_audio;
    public static final int icon_file_doc = R.drawable.icon_file_doc;
    public static final int icon_file_generic = R.drawable.icon_file_generic;
    public static final int icon_file_html = R.drawable.icon_file_html;
    public static final int icon_file_image = R.drawable.icon_file_image;
    public static final int icon_file_js = R.drawable.icon_file_js;
    public static final int icon_file_pdf = R.drawable.icon_file_pdf;
    public static final int icon_file_text = R.drawable.icon_file_text;
    public static final int icon_file_xml = R.drawable.icon_file_xml;
    public static final int icon_folder = R.drawable.icon_folder;
    public static final int progress_dark = R.drawable.progress_dark;
    public static final int progress_light = R.drawable.progress_light;
    public static final int radioDark = R.drawable.radio_dark;
    public static final int radioLight = R.drawable.radio_light;
    /**
     * Start icons come as a base plus A, B and C variants for each of dark and light, eight ids in
     * all.
     */
    public static final int startIconDark = R.drawable.start_icon_dark;
    public static final int startIconDarkA = R.drawable.start_icon_dark_a;
    public static final int startIconDarkB = R.drawable.start_icon_dark_b;
    public static final int startIconDarkC = R.drawable.start_icon_dark_c;
    public static final int startIconLight = R.drawable.start_icon_light;
    public static final int startIconLightA = R.drawable.start_icon_light_a;
    public static final int startIconLightB = R.drawable.start_icon_light_b;
    public static final int startIconLightC = R.drawable.start_icon_light_c;
}
