/*
 * A frame layout holding a single close button pinned to its bottom-right corner. A click on that
 * button is passed to the Listener given to setListener, and is ignored while no listener is set.
 * onMeasure measures the button so that onLayout can place it from its measured size.
 */
package cn.yf.tecw501.camera;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ControlPanel extends FrameLayout implements View.OnClickListener {

    /**
     * 关闭按钮
     */
    final private ImageView closeView;

    /**
     * Null until setListener is called, which is why onClick checks it.
     */
    private Listener listener;
    
	public ControlPanel(Context context) {
        super(context);
        
        FrameLayout.LayoutParams layoutParams;
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeView = new ImageView(context);
        closeView.setImageResource(2130837597);
        closeView.setScaleType(ImageView.ScaleType.CENTER);
        // Minimum sizes are in pixels, so the button takes at least 40 by 40 even if its image is
        // smaller.
        closeView.setMinimumHeight(40);
        closeView.setMinimumWidth(40);
        closeView.setFocusable(true);
        closeView.setClickable(true);
        closeView.setOnClickListener(this);
        addView(closeView, layoutParams);

        // These params make the panel fill a RelativeLayout parent in both directions.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
	}
	
	public void setListener(Listener listener) {
        this.listener = listener;
    }
	
	public View getView() {
        return this;
    }
	
	public void onClick(View paramView) {
        if ((this.listener != null) && (paramView == this.closeView))
            this.listener.onClosePreviewWindow();
    }
	
	/**
	 * Example: for a panel at l=0, t=0, r=200, b=100 with a 40 by 40 button, the button is laid
	 * out at (160, 60) to (200, 100).
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lines the button's right and bottom edges up with the panel's own, using the size
        // measured in onMeasure. l, t, r and b are in the parent's coordinates.
        this.closeView.layout(r - l - this.closeView.getMeasuredWidth(), b - t - this.closeView.getMeasuredHeight(), r - l, b - t);
        this.closeView.requestLayout();
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Gives closeView the measured width and height that onLayout reads.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }
	
	/**
	 * 控制面板立即要做的动作回调
	 */
	static interface Listener {

	    /**
	     * 关闭屏幕
	     */
	    void onClosePreviewWindow();

	}

}
