/*
 * Keeps the view at the drawable's intrinsic aspect ratio by rewriting the measure specs in
 * onMeasure before handing them to ImageView. Layout attributes, read once in the constructor into
 * final fields, choose which side drives the other: width, height, or both, in which case the
 * image is fitted inside. They can also cap the available space to a fraction of an ancestor found
 * by id. Padding is removed before the scaling math and added back to the final exact sizes.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
  /**
   * -1 means no ancestor cap.
   */
  private final int parentId;
  /**
   * Both ratios default to 1.0; when both stay at 1.0, onMeasure skips the ancestor search even if
   * parentId is set.
   */
  private final double heightRatio;
  private final double widthRatio;
  private final boolean scaleFromWidth;
  private final boolean scaleFromHeight;

  /**
   * Constructor for AspectRatioImageView 
   * @param c The associated context.
   * @param attrs The attributes specified in /res/layout files.
   */
  public AspectRatioImageView(Context c, AttributeSet attrs) {
    this(c, attrs, 0);
  }

  /**
   * Constructor for AspectRatioImageView 
   * @param c The associated context.
   * @param attrs The attributes specified in /res/layout files.
   * @param defStyle The default style attribute.
   */
  public AspectRatioImageView(Context c, AttributeSet attrs, int defStyle) {
    super(c, attrs, defStyle);
    
    // apply attributes to local configuration variables
    TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
  	// measureFrom holds bit flags: bit 1 scales from width, bit 2 from height, and both
  	// together fit inside both.
  	int measureFrom = typedArray.getInt(R.styleable.AspectRatioImageView_measureFrom, 0);
  	// The default of 0 clears both flags, so onMeasure passes the incoming specs to ImageView
  	// unchanged; a value of 3 sets both.
  	scaleFromWidth = (measureFrom & 1) == 1;
  	scaleFromHeight = (measureFrom & 2) == 2;
  	parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
  	widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    typedArray.recycle();
  }

  /* (non-Javadoc)
   * @see android.widget.ImageView#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
    final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
    final int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
    // get padding
    final int paddingXTotal = getPaddingLeft() + getPaddingRight();
    final int paddingYTotal = getPaddingTop() + getPaddingBottom();
    // The spec mode is not consulted, so with an UNSPECIFIED spec of size 0 the target can go
    // negative.
    double targetMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingXTotal;
    double targetMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingYTotal;
    
    // limit the target size to the configured ratios of the ancestor with the given id
    if(this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
      View parentView = (View)getParent();
      while (parentView != null) {
    	  if (parentView.getId() == this.parentId) {
    	      ViewGroup.LayoutParams params = parentView.getLayoutParams();
		      if(params != null) {
		    	  // Only a fixed layout size is positive; MATCH_PARENT and WRAP_CONTENT fall back
		    	  // to the ancestor's last measured size. Example: params.width 400 and widthRatio
		    	  // 0.5 give widthMax 200, and with 20 px of horizontal padding the cap is 180.
		    	  final double widthMax = params.width > 0 
		    			  ? params.width * this.widthRatio
		    			  : parentView.getMeasuredWidth() * this.widthRatio;
		    	  final double heightMax = params.height > 0 
		    			  ? params.height * this.heightRatio 
		    			  : parentView.getMeasuredHeight() * this.heightRatio;
		    	  // The cap applies only when it is positive and smaller than the current target,
		    	  // so it can shrink the target but never grow it.
		    	  targetMeasuredHeight = (heightMax - paddingYTotal) > 0
		    			  && targetMeasuredHeight > (heightMax - paddingYTotal)
		    			  ? (heightMax - paddingYTotal)
		    			  : targetMeasuredHeight;
		    	  targetMeasuredWidth = (widthMax - paddingXTotal) > 0
		    			  && targetMeasuredWidth > (widthMax - paddingXTotal)
		    			  ? widthMax - paddingXTotal
		    			  : targetMeasuredWidth; 
		      }
		      // The search stops at the first ancestor with a matching id; if none matches, the
		      // targets keep their spec-derived values.
		      break;
    	  }
    	  parentView = (View)parentView.getParent();
      }
    }

    final Drawable drawable = getDrawable();
    if (drawable != null) {
      if(scaleFromWidth && scaleFromHeight) {
	    final double intrinsicWidth = drawable.getIntrinsicWidth();
	    final double intrinsicHeight = drawable.getIntrinsicHeight();
	    // A drawable without an intrinsic size reports -1, which leaves the specs untouched.
	    if (intrinsicWidth > 0 && intrinsicHeight > 0) {
	      // The smaller scale factor makes the image fit inside both limits. Example: a 300x200
	      // target and a 100x100 drawable give factors 3 and 2, so the result is 200x200 plus
	      // padding.
	      final double ratio = Math.min(
	          Math.abs(targetMeasuredWidth / intrinsicWidth),
	          Math.abs(targetMeasuredHeight / intrinsicHeight));
	      // Adding 0.5 before the int cast rounds to the nearest pixel; EXACTLY forces ImageView
	      // to use this size.
	      widthMeasureSpec = MeasureSpec.makeMeasureSpec(
	          (int) (ratio * intrinsicWidth + 0.5) + paddingXTotal,
	    	  MeasureSpec.EXACTLY);
	      heightMeasureSpec = MeasureSpec.makeMeasureSpec(
	          (int) (ratio * intrinsicHeight + 0.5) + paddingYTotal,
	          MeasureSpec.EXACTLY);
	    }
      }
      else if(scaleFromWidth) {
    	final double intrinsicWidth = drawable.getIntrinsicWidth();
    	if (intrinsicWidth > 0) {
		  // Only the height spec is replaced; the width spec stays as given. Example: a target
		  // width of 300 with a 200x100 drawable gives a height of 150 plus the vertical padding.
		  heightMeasureSpec = MeasureSpec.makeMeasureSpec(
		      (int)((targetMeasuredWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5) + paddingYTotal,
		      MeasureSpec.EXACTLY);
    	}
      }
      else if(scaleFromHeight) {
    	final double intrinsicHeight = drawable.getIntrinsicHeight();
    	if (intrinsicHeight > 0) {
	      // The mirror of the width case: the width follows the target height scaled by the
	      // drawable's width/height ratio.
	      widthMeasureSpec = MeasureSpec.makeMeasureSpec(
	    	  (int)((targetMeasuredHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + 0.5) + paddingXTotal,
	    	  MeasureSpec.EXACTLY);
    	}
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
