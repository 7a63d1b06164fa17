/*
 * Collects popup settings in fields through chained setters, and apply() inflates layoutId once
 * and turns them into a PopupWindow. showAtLocation() calls apply() itself, so setters called
 * after the first show change only the fields, not the built window. Background dimming is state
 * shared by two places. showAtLocation() adds a translucent black drawable to the parent's root
 * overlay and remembers that root in dimmedRoot. The dismiss listener clears that overlay and
 * resets the field.
 */
package com.bratatro.citygroup.widget.easypopup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow built from a layout through chained setters. The window is built by apply(), or
 * by the first showAtLocation(); setters take effect only before that.
 */
public class EasyPopup {

    private final Context context;
    private int layoutId;
    private OnViewListener onViewListener;
    private int animationStyle;
    private boolean backgroundDim;
    private boolean focusable = true;
    private boolean outsideTouchable = true;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Null until apply(); once set, apply() does nothing more and dismiss() has a window to close.
     */
    private PopupWindow popupWindow;
    /**
     * The root now carrying the dim drawable, or null when nothing is dimmed; the null check in
     * showAtLocation keeps a repeated show from stacking a second layer.
     */
    private ViewGroup dimmedRoot;

    private EasyPopup(Context context) {
        this.context = context;
    }

    public static EasyPopup create(Context context) {
        return new EasyPopup(context);
    }

    public EasyPopup setContentView(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public EasyPopup setOnViewListener(OnViewListener listener) {
        this.onViewListener = listener;
        return this;
    }

    public EasyPopup setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }

    /**
     * Dims the window behind the popup while it shows.
     */
    public EasyPopup setBackgroundDimEnable(boolean dim) {
        this.backgroundDim = dim;
        return this;
    }

    public EasyPopup setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
        return this;
    }

    /**
     * With false the popup takes no focus and a tap outside does not dismiss it.
     */
    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        this.focusable = enable;
        this.outsideTouchable = enable;
        return this;
    }

    public EasyPopup setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * Inflates the content view, builds the window and hands the view to the listener, once.
     */
    public EasyPopup apply() {
        if (popupWindow == null) {
            // Inflated with a null parent, so any layout params on the layout's root are dropped;
            // the size comes from the PopupWindow constructor instead.
            View contentView = LayoutInflater.from(context).inflate(layoutId, null);
            popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
            popupWindow.setOutsideTouchable(outsideTouchable);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 0 means no style was set, so the platform's default animation stays.
            if (animationStyle != 0) {
                popupWindow.setAnimationStyle(animationStyle);
            }
            popupWindow.setOnDismissListener(() -> {
                if (dimmedRoot != null) {
                    // clear() removes every drawable from that root's overlay, not just the dim
                    // layer added here.
                    dimmedRoot.getOverlay().clear();
                    dimmedRoot = null;
                }
            });
            if (onViewListener != null) {
                // Runs once, after the window exists, so the listener may keep the popup and call
                // dismiss() from its own click handlers.
                onViewListener.initViews(contentView, this);
            }
        }
        return this;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        // With a null parent the call returns quietly and the window is not built.
        if (parent == null) {
            return;
        }
        apply();
        popupWindow.showAtLocation(parent, gravity, x, y);
        if (backgroundDim && dimmedRoot == null) {
            dimmedRoot = (ViewGroup) parent.getRootView();
            Drawable dim = new ColorDrawable(Color.BLACK);
            // Bounds come from the root's current size; a root that has not been laid out yet
            // gives 0 x 0, and the layer shows nothing.
            dim.setBounds(0, 0, dimmedRoot.getWidth(), dimmedRoot.getHeight());
            // 102 of 255 is about 40% opacity.
            dim.setAlpha(102);
            dimmedRoot.getOverlay().add(dim);
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public interface OnViewListener {
        void initViews(View view, EasyPopup popup);
    }
}
