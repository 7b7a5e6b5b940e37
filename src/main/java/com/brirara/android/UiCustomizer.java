/*
 * Applies a UiCustomization to buttons, text boxes, labels, the toolbar and the activity theme.
 * The constructor copies the label, text box, toolbar and theme settings once, while button
 * settings are looked up per ButtonType on each call. Each apply method changes only what is set:
 * null strings and zero numbers mean leave as is, and a null customization makes every method do
 * nothing. Backgrounds come from a drawable resource when one is given, otherwise from a
 * GradientDrawable built from color, corner radius and border. Fonts are looked up among system
 * families first and then loaded from assets.
 */
package com.brirara.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brirara.android.customization.ButtonStyleCustomization;
import com.brirara.android.customization.LabelStyleCustomization;
import com.brirara.android.customization.TextBoxStyleCustomization;

import java.lang.reflect.Field;
import java.util.Map;

import org.emvco.threeds.core.ui.ButtonCustomization;
import org.emvco.threeds.core.ui.ButtonType;
import org.emvco.threeds.core.ui.LabelCustomization;
import org.emvco.threeds.core.ui.TextBoxCustomization;
import org.emvco.threeds.core.ui.ToolbarCustomization;
import org.emvco.threeds.core.ui.UiCustomization;

final class UiCustomizer {
    
    private static final String TAG = "UiCustomizer";

    private Context context;

    private UiCustomization uiCustomization;
    private LabelCustomization labelCustomization;
    private TextBoxCustomization textBoxCustomization;
    private ToolbarCustomization toolbarCustomization;
    /**
     * Null means the activity theme is left untouched.
     */
    private Integer theme;

    UiCustomizer(Context context, UiCustomization uiCustomization) {
        this.context = context;
        if (uiCustomization != null) {
            this.uiCustomization = uiCustomization;
            this.labelCustomization = uiCustomization.getLabelCustomization();
            this.textBoxCustomization = uiCustomization.getTextBoxCustomization();
            this.toolbarCustomization = uiCustomization.getToolbarCustomization();
            this.theme = uiCustomization.getTheme();
        }
    }

    /**
     * Resolves a background resource id through the stored Context.
     */
    private Drawable getDrawable(int id) {
        return context.getDrawable(id);
    }

    private void applyBackgroundColor(String color, GradientDrawable drawable) {
        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // for strings it cannot parse. Nothing in this class catches that, so a bad color string
        // reaches the caller, in applyTextColor as well.
        drawable.setColor(Color.parseColor(color));
    }

    /**
     * Looks the name up in Typeface's private sSystemFontMap by reflection. A name found there is
     * created as a system family, and anything else is treated as an asset path.
     */
    private void applyFont(String fontName, TextView label) {
        try {
            Typeface tempTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            // Reading a private field depends on the platform's internal Typeface layout, which is
            // why NoSuchFieldException is handled separately.
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            Map fontMap = (Map) field.get(tempTypeface);

            if (fontMap != null && fontMap.keySet().contains(fontName)) {
                label.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
            } else {
                applyFontFromAssets(fontName, label);
            }
        } catch (NoSuchFieldException e) {
            // When the field is missing, no font is applied at all, not even from assets; only the
            // error is logged.
            Log.e(TAG, "Looks like android implementation was changed", e);
        } catch (Exception e) {
            // Any other reflection failure still tries the assets route.
            applyFontFromAssets(fontName, label);
        }
    }

    /**
     * fontName is used as a path inside the app's assets, such as "fonts/x.ttf". A missing file is
     * logged and the view keeps its current typeface.
     */
    private void applyFontFromAssets(String fontName, TextView label) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);

            if (typeface != null) {
                label.setTypeface(typeface);
            }
        } catch (Exception searchException) {
            Log.e(TAG, "Invalid path to font in assets was given", searchException);
        }
    }

    private void applyTextColor(String color, TextView label) {
        label.setTextColor(Color.parseColor(color));
    }

    void applyButtonCustomization(Button button, ButtonType buttonType) {
        if (uiCustomization != null) {
            // Button settings are fetched per type on every call rather than cached in the
            // constructor.
            ButtonCustomization buttonCustomization = uiCustomization.getButtonCustomization(
                    buttonType);
            if (buttonCustomization != null) {
                // A non-zero background resource wins, and corner radius and background color are
                // then ignored for the background.
                if (buttonCustomization instanceof ButtonStyleCustomization
                        && ((ButtonStyleCustomization) buttonCustomization)
                                .getBackgroundResource() != 0) {
                    ButtonStyleCustomization buttonStyle =
                            (ButtonStyleCustomization) buttonCustomization;

                    button.setBackground(getDrawable(buttonStyle.getBackgroundResource()));
                } else if (buttonCustomization.getCornerRadius() != 0
                        || buttonCustomization.getBackgroundColor() != null) {
                    // Starts transparent so that a radius-only customization gives a clear rounded
                    // shape instead of a filled one.
                    GradientDrawable gradientDrawable = new GradientDrawable();

                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(Color.TRANSPARENT);
                    if (buttonCustomization.getBackgroundColor() != null) {
                        applyBackgroundColor(buttonCustomization.getBackgroundColor(),
                                gradientDrawable);
                    }
                    if (buttonCustomization.getCornerRadius() != 0) {
                        gradientDrawable.setCornerRadius(buttonCustomization.getCornerRadius());
                    }
                    button.setBackground(gradientDrawable);
                }
                // Text settings apply on both background paths, and also when no background
                // setting is present.
                if (buttonCustomization.getTextFontName() != null) {
                    applyFont(buttonCustomization.getTextFontName(), button);
                }
                if (buttonCustomization.getTextColor() != null) {
                    applyTextColor(buttonCustomization.getTextColor(), button);
                }
                if (buttonCustomization.getTextFontSize() != 0) {
                    // setTextSize(float) takes scaled pixels, so a font size of 14 means 14sp.
                    button.setTextSize(buttonCustomization.getTextFontSize());
                }
            }
        }
    }

    void applyTextBoxCustomization(EditText label) {
        if (textBoxCustomization != null) {
            if (textBoxCustomization.getTextFontSize() != 0) {
                label.setTextSize(textBoxCustomization.getTextFontSize());
            }
            if (textBoxCustomization.getTextColor() != null) {
                applyTextColor(textBoxCustomization.getTextColor(), label);
            }
            if (textBoxCustomization.getTextFontName() != null) {
                applyFont(textBoxCustomization.getTextFontName(), label);
            }

            // As with buttons, a background resource takes precedence over the drawn border.
            if (textBoxCustomization instanceof TextBoxStyleCustomization
                    && ((TextBoxStyleCustomization) textBoxCustomization)
                            .getBackgroundResource() != 0) {
                TextBoxStyleCustomization textBoxStyle =
                        ((TextBoxStyleCustomization) textBoxCustomization);

                label.setBackground(getDrawable(textBoxStyle.getBackgroundResource()));
            } else if (textBoxCustomization.getCornerRadius() != 0
                    || textBoxCustomization.getBorderWidth() != 0
                    || textBoxCustomization.getBorderColor() != null) {
                final GradientDrawable gradientDrawable = new GradientDrawable();

                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(Color.TRANSPARENT);
                // Border color defaults to black when only the width or the radius is set.
                String color = textBoxCustomization.getBorderColor() != null
                        ? textBoxCustomization.getBorderColor()
                        : "#000000";
                // Width and radius go through as pixels. With width 0 and a radius, the result is
                // a transparent rounded shape with a zero-width stroke.
                gradientDrawable.setStroke(textBoxCustomization.getBorderWidth(),
                        Color.parseColor(color));
                if (textBoxCustomization.getCornerRadius() != 0) {
                    gradientDrawable.setCornerRadius(textBoxCustomization.getCornerRadius());
                }
                label.setBackground(gradientDrawable);
            }
        }
    }

    /**
     * Applies the heading font, color and size. applyTextLabelCustomization does the same with the
     * body text settings, and both set the same background resource.
     */
    void applyLabelCustomization(TextView label) {
        if (labelCustomization != null) {
            if (labelCustomization.getHeadingTextFontName() != null) {
                applyFont(labelCustomization.getHeadingTextFontName(), label);
            }
            if (labelCustomization.getHeadingTextColor() != null) {
                applyTextColor(labelCustomization.getHeadingTextColor(), label);
            }
            if (labelCustomization.getHeadingTextFontSize() != 0) {
                label.setTextSize(labelCustomization.getHeadingTextFontSize());
            }
            if (labelCustomization instanceof LabelStyleCustomization) {
                LabelStyleCustomization customization =
                        (LabelStyleCustomization) labelCustomization;

                if (customization.getBackgroundResource() != 0) {
                    label.setBackground(getDrawable(customization.getBackgroundResource()));
                }
            }
        }
    }

    void applyTheme(AppCompatActivity activity) {
        if (theme != null) {
            // Passing true lets the style's values override attributes the theme already defines.
            activity.getTheme().applyStyle(theme, true);
        }
    }

    /**
     * Takes the activity's toolbar title view and cancelButton. The cancel button is optional,
     * while the header text, color, font and size all go to the title view.
     */
    void applyToolbarCustomization(ChallengeActivity challengeActivity) {
        if (toolbarCustomization != null) {
            final TextView toolbarLabel = challengeActivity.getToolbarTitleView();
            final Button cancel = challengeActivity.cancelButton;

            if (toolbarCustomization.getBackgroundColor() != null) {
                // The toolbar color is set on the support action bar as a solid ColorDrawable.
                challengeActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                        Color.parseColor(toolbarCustomization.getBackgroundColor())));
            }
            if (toolbarCustomization.getHeaderText() != null) {
                toolbarLabel.setText(toolbarCustomization.getHeaderText());
            }
            if (cancel != null && toolbarCustomization.getButtonText() != null) {
                cancel.setText(toolbarCustomization.getButtonText());
            }
            if (toolbarCustomization.getTextColor() != null) {
                applyTextColor(toolbarCustomization.getTextColor(), toolbarLabel);
            }
            if (toolbarCustomization.getTextFontName() != null) {
                applyFont(toolbarCustomization.getTextFontName(), toolbarLabel);
            }
            if (toolbarCustomization.getTextFontSize() != 0) {
                toolbarLabel.setTextSize(toolbarCustomization.getTextFontSize());
            }
        }
    }

    void applyTextLabelCustomization(TextView label) {
        if (labelCustomization != null) {
            if (labelCustomization.getTextFontName() != null) {
                applyFont(labelCustomization.getTextFontName(), label);
            }
            if (labelCustomization.getTextColor() != null) {
                applyTextColor(labelCustomization.getTextColor(), label);
            }
            if (labelCustomization.getTextFontSize() != 0) {
                label.setTextSize(labelCustomization.getTextFontSize());
            }
            if (labelCustomization instanceof LabelStyleCustomization) {
                LabelStyleCustomization customization =
                        ((LabelStyleCustomization) labelCustomization);

                if (customization.getBackgroundResource() != 0) {
                    label.setBackground(getDrawable(customization.getBackgroundResource()));
                }
            }
        }
    }
}
