/*
 * Lays out a fixed 60dp button with a text label and optional left and right images, each part
 * hidden until it receives content. XML attributes supply the initial text, images, flags and line
 * limit; the images accept a file path, a resource id or a Uri. An image's width and centring
 * depend on whether text is already visible when it is set, which is why attribute handling sets
 * the text before the images. Background and text colour come from the theme plus the selected,
 * active and enabled flags, and are reapplied whenever selected or active changes.
 */
package org.briletia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

@SuppressWarnings({"unused", "ConstantConditions", "SameParameterValue"})
public class MyImageTextButton extends RelativeLayout {

    private final Context ctx;
    private TextView textView;
    private ImageView imageViewLeft;
    private ImageView imageViewRight;
    // Kept in this class rather than in View's own selected state; it only drives the background
    // choice.
    private boolean selected = false;
    // Read from the myselected attribute, default true; it only changes the text colour.
    private boolean enabled = true;
    private boolean active = false;
    private boolean centerText = false;
    // Reapplied on each setText, whereas setMaxLines changes the view only, so a later setText
    // restores this value.
    private int maxLines = 2;

    public MyImageTextButton(Context context) {
        super(context);
        ctx = context;
        initializeViews(null);
    }

    public MyImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initializeViews(attrs);
    }

    private void initializeViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.my_image_text_button, this);

            this.setMinimumHeight(F.dpToPx(ctx, 60));

            //Height
            int height = F.dpToPx(ctx, 60);
            // The inner rl container is fixed at exactly 60dp, matching the minimum height set
            // above.
            findViewById(R.id.rl).getLayoutParams().height = height;

            //Views
            textView = (TextView) findViewById(R.id.my_button_text);
            imageViewLeft = (ImageView) findViewById(R.id.imageview_left);
            imageViewRight = (ImageView) findViewById(R.id.imageview_right);
            // Everything starts hidden; setText and setImage reveal only the parts that receive
            // content.
            textView.setVisibility(View.GONE);
            imageViewLeft.setVisibility(View.GONE);
            imageViewRight.setVisibility(View.GONE);

            if (attrs != null) {
                TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.MyViews, 0, 0);
                enabled = typedArray.getBoolean(R.styleable.MyViews_myselected, true);
                active = typedArray.getBoolean(R.styleable.MyViews_active, false);
                centerText = typedArray.getBoolean(R.styleable.MyViews_centertext, false);
                maxLines = typedArray.getInteger(R.styleable.MyViews_android_maxLines, 2);

                //Text
                setText(typedArray.getString(R.styleable.MyViews_android_text));

                //Image left
                int imageBackground = typedArray.getResourceId(R.styleable.MyViews_image_background, 0);
                // Text is already set here, so setImage can size the images by hasText; both
                // images share one background drawable, and an id of 0 hides that image.
                setImage(imageViewLeft,
                        imageBackground,
                        typedArray.getResourceId(R.styleable.MyViews_android_src, 0));

                //Image right
                setImage(imageViewRight,
                        imageBackground,
                        typedArray.getResourceId(R.styleable.MyViews_image_right, 0));

                // The TypedArray goes back to the system pool and must not be read after this.
                typedArray.recycle();
            }

            // Runs even without attributes so default colours still follow the theme.
            setBackgroundColors();
        }
    }

    public void setImageLeft(Object _object) {
        setImage(imageViewLeft, 0, _object);
    }

    public void setImageRight(Object _object) {
        setImage(imageViewRight, 0, _object);
    }

    // A String is decoded as a file path, an Integer is a resource id and a Uri is loaded
    // directly; id 0, null or any other type hides the view and returns before layout is touched.
    private void setImage(ImageView imageView, int imageBackground, Object _object) {
        if (_object instanceof String) {
            imageView.setImageBitmap(BitmapFactory.decodeFile((String) _object));
        } else if (_object instanceof Integer) {
            int id = (int) _object;
            if (id == 0) {
                imageView.setVisibility(View.GONE);
                return;
            } else {
                imageView.setImageResource(id);
            }
        } else if (_object instanceof Uri) {
            imageView.setImageURI((Uri) _object);
        } else {
            imageView.setVisibility(View.GONE);
            F.debugLog(ctx, "No image");
            return;
        }

        //View
        imageView.setVisibility(View.VISIBLE);

        //Background
        if (imageBackground > 0) {
            // A positive background id frames the image with 12px padding here and 16px margins
            // below.
            imageView.setBackgroundResource(imageBackground);
            imageView.setPadding(12, 12, 12, 12);
        }

        //Layout params
        RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The left image aligns to the parent's start edge and the right image to its end edge.
        int rule = imageView == imageViewLeft ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_END;
        layoutParamsImage.addRule(rule, RelativeLayout.TRUE);

        // With visible, non-empty text the image is a 30dp strip beside it; without text it is
        // 70dp wide and centred. An image set before setText keeps the 70dp centred layout after
        // text appears.
        int width = hasText() ? 30 : 70;
        layoutParamsImage.width = F.dpToPx(ctx, width);

        int rule2 = !hasText() ? RelativeLayout.TRUE : 0;
        layoutParamsImage.addRule(RelativeLayout.CENTER_HORIZONTAL, rule2);

        if (imageBackground > 0) {
            layoutParamsImage.setMargins(16, 16, 16, 16);
        }
        // New params replace the old ones, so each call rebuilds all rules from scratch.
        imageView.setLayoutParams(layoutParamsImage);
    }

    // Note the order: resource id first, background drawable id second, swapped relative to
    // setImage.
    public void setImageLeft(int _resourceId, int _rectangleResourceId) {
        setImage(imageViewLeft, _rectangleResourceId, _resourceId);
    }

    // A String is shown as is and an Integer as a string resource; anything else, null included,
    // hides the text.
    public void setText(Object _text) {
        if (_text instanceof String) {
            textView.setText((String) _text);
        } else if (_text instanceof Integer) {
            textView.setText((int) _text);
        } else {
            textView.setVisibility(View.GONE);
            return;
        }

        //View
        textView.setVisibility(View.VISIBLE);
        textView.setMaxLines(maxLines);

        //Align
        if (centerText) {
            // Centred text uses gravity 33 as given; otherwise the text is vertically centred at
            // the start edge.
            textView.setGravity(33);
        } else {
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        }
    }

    public String getText() {
        // Returns the stored text even while the view is hidden.
        return textView.getText().toString();
    }

    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    public boolean isSelected() {
        return selected;
    }

    // Each flag change reapplies background and text colour immediately.
    public void setSelected(boolean _selected) {
        selected = _selected;
        setBackgroundColors();
    }

    public void setActive(boolean _active) {
        active = _active;
        setBackgroundColors();
    }

    public void setMaxLines(int _lines) {
        textView.setMaxLines(_lines);
    }

    public void setTransformationMethod(TransformationMethod transformationMethod) {
        textView.setTransformationMethod(transformationMethod);
    }

    // Selected picks the bold drawable and active picks dark blue, otherwise grey by theme. Text:
    // active gives grey_d when enabled, grey_4 when not; inactive gives grey_c or grey_7 in dark,
    // grey_4 or grey_9 in light. E.g. light, unselected, inactive, disabled gives button_lightgrey
    // with grey_9 text.
    private void setBackgroundColors() {
        if (new Settings(ctx).darkThemeSelected()) {
            setBackgroundResource(selected ? (active ? R.drawable.button_darkblue_bold : R.drawable.button_darkgrey_bold) : (active ? R.drawable.button_darkblue : R.drawable.button_darkgrey));
            textView.setTextColor(ResourcesCompat.getColor(getResources(), active ? (enabled ? R.color.grey_d : R.color.grey_4) : (enabled ? R.color.grey_c : R.color.grey_7), null));
        } else {
            setBackgroundResource(selected ? (active ? R.drawable.button_darkblue_bold : R.drawable.button_lightgrey_bold) : (active ? R.drawable.button_darkblue : R.drawable.button_lightgrey));
            textView.setTextColor(ResourcesCompat.getColor(getResources(), active ? (enabled ? R.color.grey_d : R.color.grey_4) : (enabled ? R.color.grey_4 : R.color.grey_9), null));
        }
    }

    private boolean hasText(){
        // Used by setImage to choose between the 30dp side image and the 70dp centred one.
        return textView.getVisibility() == View.VISIBLE && !textView.getText().toString().isEmpty();
    }

    public void setImageColor(int color) {
        // color is a colour resource id resolved here, and only the left image is tinted.
        imageViewLeft.setColorFilter(getContext().getResources().getColor(color));
    }
}
