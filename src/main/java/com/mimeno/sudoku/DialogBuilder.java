/*
 * Builds app dialogs on the R.layout.dialog layout, which holds a title, an optional content view
 * and a row or column of buttons. The constructor creates the Dialog and inflates the layout.
 * Setters then change that view, and show sizes the title and buttons, configures the window,
 * applies click sounds and displays the result. setVerticalButtons must come before addButton,
 * because each button's layout is chosen when it is added. Button clicks within 100ms of show are
 * ignored.
 */
package com.mimeno.sudoku;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


public class DialogBuilder {
    /**
     * Inflated once in the constructor. Every setter changes this view, and show installs it in
     * the dialog.
     */
    View contentView;
    Context context;
    Dialog dialog;

    boolean vertical;
    boolean hasTitle;
    boolean hasImageButton;
    /**
     * 0 until show first runs. It is used by the click delay and by isReadyToShow.
     */
    long lastShownAt;

    public DialogBuilder(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        inflateView();
    }

    private void inflateView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.dialog, null);
    }

    /**
     * Fullscreen with a transparent background, so only the layout's own drawing is visible.
     * requestWindowFeature must run before the dialog gets its content, which show keeps by
     * calling this before setContentView. cancelable covers both back and touches outside.
     */
    public static void configureDialog(Dialog dialog, final boolean cancelable) {
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // transparent background
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    /**
     * One-call message dialog: the given title, an OK button that dismisses, shown cancelable.
     */
    public static DialogBuilder create(Context context, CharSequence title) {
        final DialogBuilder builder = new DialogBuilder(context);

        builder.setTitle(title);
        builder.addButtonRes(R.string.ok, null);
        builder.show(true);

        return builder;
    }

    View addButtonRes(int buttonTextResId, final View.OnClickListener listener) {
        return addTextButton(context.getString(buttonTextResId), listener);
    }

    /**
     * The first button makes dialog_buttons visible. Vertical buttons span the full width.
     * Horizontal image buttons get fixed dimensions. Horizontal text buttons share the row equally
     * through weight 1. Later buttons get a 5dp top margin or a 10dp left margin. Example: at
     * density 2 the second horizontal button gets a 20px left margin.
     */
    View addButton(CharSequence buttonText, int imageResId, final boolean dismiss, final View.OnClickListener listener) {
        LinearLayout buttons = contentView.findViewById(R.id.dialog_buttons);

        boolean first = buttons.getChildCount() == 0;
        if (first) {
            buttons.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View button;
        boolean hasImageResource = imageResId != 0;
        if (hasImageResource) {
            hasImageButton = true;

            ImageView image = (ImageView) inflater.inflate(R.layout.dialog_image_button, null);
            button = image;
            image.setImageResource(imageResId);
        }
        else {
            Button btn = (Button) inflater.inflate(R.layout.dialog_button, null);
            button = btn;
            // Horizontal text buttons are held to one line. Vertical ones may wrap.
            if (!vertical) {
                btn.setMaxLines(1);
            }
            btn.setText(buttonText);
        }

        final LinearLayout.LayoutParams layoutParams;

        if (vertical) {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        }
        else if (hasImageResource) {
            layoutParams = new LinearLayout.LayoutParams(
                    (int) this.context.getResources().getDimension(R.dimen.dialog_image_button_width),
                    (int) this.context.getResources().getDimension(R.dimen.dialog_image_button_height), 0);
        } else {
            layoutParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        }

        if (!first) {
            float density = this.context.getResources().getDisplayMetrics().density;
            if (vertical) {
                layoutParams.topMargin = (int)(5.f * density);
            } else {
                layoutParams.leftMargin = (int)(10.f * density);
            }
        }

        button.setLayoutParams(layoutParams);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops clicks that arrive within 100ms after show. Otherwise the listener runs
                // first and the dialog is dismissed after it.
                if (System.currentTimeMillis() < lastShownAt + 100) {
                    return;
                }

                if (listener != null) {
                    listener.onClick(view);
                }

                if (dismiss) {
                    dialog.dismiss();
                }
            }
        });

        buttons.addView(button);
        return button;
    }

    /**
     * Text buttons always dismiss the dialog after their listener runs.
     */
    View addTextButton(String buttonText, final View.OnClickListener listener) {
        return addButton(buttonText, 0, true, listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * True before the first show and while showing. It is false once a shown dialog has been
     * dismissed.
     */
    public boolean isReadyToShow() {
        return lastShownAt == 0 || dialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    void setTitleRes(int titleResId) {
        setTitle(context.getString(titleResId));
    }

    /**
     * Reveals the title row. hasTitle makes show reserve height for it.
     */
    void setTitle(CharSequence title) {
        contentView.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);

        TextView titleText = contentView.findViewById(R.id.title);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);

        hasTitle = true;
    }

    void setTitleBold() {
        TextView titleText = contentView.findViewById(R.id.title);
        titleText.setTypeface(null, Typeface.BOLD);
    }

    void setTitlePadding() {
        TextView titleText = contentView.findViewById(R.id.title);
        float density = context.getResources().getDisplayMetrics().density;
        titleText.setPadding((int)(10.f * density), (int)(5.f * density), (int)(10.f * density), (int)(5.f * density));
    }

    /**
     * Must be called before buttons are added. It turns the buttons into a column
     * dialog_buttons_width wide.
     */
    void setVerticalButtons() {
        vertical = true;

        LinearLayout buttons = contentView.findViewById(R.id.dialog_buttons);
        buttons.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams layoutParams = buttons.getLayoutParams();
        layoutParams.width = (int)context.getResources().getDimension(R.dimen.dialog_buttons_width);

        buttons.setLayoutParams(layoutParams);
    }

    /**
     * Replaces any earlier content. With canScroll, the view is wrapped in a full-width
     * ScrollView.
     */
    void setContent(View view, boolean canScroll) {
        ViewGroup contentViewLayout = contentView.findViewById(R.id.dialog_content);

        contentViewLayout.removeAllViews();

        if (canScroll) {
            ScrollView textViewScroller = new ScrollView(context);
            ViewGroup.LayoutParams lP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewScroller.setLayoutParams(lP);
            contentViewLayout.addView(textViewScroller);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textViewScroller.addView(view);
        }
        else {
            contentViewLayout.addView(view);
        }

        contentViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Height 0 with weight 1 gives the content area whatever height is left.
     */
    void setContentWeight() {
        ViewGroup contentViewLayout = contentView.findViewById(R.id.dialog_content);
        contentViewLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void show(boolean cancelable) {
        lastShownAt = System.currentTimeMillis();

        // Horizontal dialogs with a title reserve two text lines plus the title padding. Example:
        // line height 40px and padding 10px + 10px give a 100px minimum. The int cast applies
        // before the doubling.
        if (hasTitle && !vertical) {
            LinearLayout titleLayout = contentView.findViewById(R.id.title_layout);
            TextView titleText = contentView.findViewById(R.id.title);

            // title height: two text lines plus the title paddings
            Paint paint = new Paint();
            paint.setTextSize(titleText.getTextSize());
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            titleLayout.setMinimumHeight((int)(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading) * 2
                    + titleText.getPaddingTop() + titleText.getPaddingBottom());

            LinearLayout buttons = contentView.findViewById(R.id.dialog_buttons);
            // A lone button is right-aligned at dialog_button_min_width, replacing its weight-1
            // params.
            if (buttons.getChildCount() == 1) {
                // a single button goes to the right
                buttons.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                View buttonView = buttons.getChildAt(0);
                buttonView.setMinimumWidth((int)context.getResources().getDimension(R.dimen.dialog_button_min_width));
                buttonView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // With any image button in a row, every button gets the image button height so the row
        // lines up.
        if (hasImageButton && !vertical) {
            int height = (int)context.getResources().getDimension(R.dimen.dialog_image_button_height);
             ViewGroup.LayoutParams params;

             LinearLayout buttons = contentView.findViewById(R.id.dialog_buttons);
             for (int i = 0; i < buttons.getChildCount(); ++i) {
                 View ch = buttons.getChildAt(i);
                 params = ch.getLayoutParams();
                 params.height = height;

                 ch.requestLayout();
             }
        }

        // Configures the window before setContentView, which requestWindowFeature requires.
        configureDialog(dialog, cancelable);

        BaseActivity.applySoundEffects(contentView);
        dialog.setContentView(contentView);

        dialog.show();
    }
}
