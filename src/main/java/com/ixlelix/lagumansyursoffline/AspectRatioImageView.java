package com.ixlelix.lagumansyursoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that fits its width and/or height to the aspect ratio of its drawable,
 * optionally limited to a ratio of the size of an ancestor view (the ratio target).
 */
public class AspectRatioImageView extends ImageView {

	private final int ratioTargetId;
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double widthRatio;
	private final double heightRatio;

    /**
     * Delegated to {@link #AspectRatioImageView(Context, AttributeSet, int)}.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the fit flags, the ratio target view id and the width and height ratios
     * from the AspectRatioImageView attributes.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    	super(context, attrs, defStyleAttr);

    	final TypedArray thisViewAttrs = context.obtainStyledAttributes(
    			attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    	
       	fitWidth = (thisViewAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
       	// Bit 1 of the fit flags selects fitting the width and bit 2 the height, so a value of 3
       	// fits both and 0 fits neither.
       	fitHeight = (thisViewAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
       	
       	// View.NO_ID means no ratio target, which onMeasure checks before walking the ancestors.
       	ratioTargetId = thisViewAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
       	// Both ratios default to 1, and a pair of unit ratios skips the ancestor search entirely.
       	widthRatio = thisViewAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
       	heightRatio = thisViewAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

       	// Done with thisViewAttrs, so recycle
       	thisViewAttrs.recycle();
        
    }  

    /**
     * Padding is taken off before scaling and added back into the exact specs, so the drawable
     * alone keeps its aspect ratio. With fitWidth only, an available width of 200 and a 100x50
     * drawable give a height of 100 plus the vertical padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    	final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    	final int verticalPadding = getPaddingTop() + getPaddingBottom();
        
       	// Space available to the image itself, inside the padding. An unspecified spec sets no
       	// limit, so that side keeps the drawable's natural size.
		double availableWidth = (widthSpecMode == MeasureSpec.UNSPECIFIED && getDrawable() != null)
				? getDrawable().getIntrinsicWidth() : widthSpecSize - horizontalPadding;
		double availableHeight = (heightSpecMode == MeasureSpec.UNSPECIFIED && getDrawable() != null)
				? getDrawable().getIntrinsicHeight() : heightSpecSize - verticalPadding;

		double maxWidth = 0;
		double maxHeight = 0;
		
		// If we have no ratio target (in which case ratio target ID == View.NO_ID) or the ratios are
		// both unity, there is no need to bother measuring the ratio target first.
		if (ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
      // Here we find our ratio target by walking up the tree of parents.
			ViewParent ancestor = this.getParent();
			// The walk stops at the first ancestor whose id matches, or at the root, where the
			// parent is no longer a View. With no match both limits stay 0 and nothing is capped.
			while (ancestor instanceof View) {
				View ancestorAsView = (View)ancestor;
				if (ancestorAsView.getId() == ratioTargetId) {
		        	// Compute max dimensions
		        	ViewGroup.LayoutParams targetLayoutParams = ancestorAsView.getLayoutParams();
		        	if (targetLayoutParams != null) {
		        		// A fixed layout size wins over the measured size, because the target may
		        		// not have been measured yet in this pass and can still report 0.
		        		double ratioTargetWidth = (targetLayoutParams.width > 0)
			        		? targetLayoutParams.width : ancestorAsView.getMeasuredWidth();
		        		// A width ratio of 0.5 on a 400 px target with 20 px of padding gives a
		        		// cap of 180.
		        		maxWidth = (widthRatio * ratioTargetWidth) - horizontalPadding;
		        		
		        		double ratioTargetHeight = (targetLayoutParams.height > 0)
		        				? targetLayoutParams.height : ancestorAsView.getMeasuredHeight();
		        		maxHeight = (heightRatio * ratioTargetHeight) - verticalPadding;
		        	}
					break;
				}
				ancestor = ancestorAsView.getParent();
			}
			
			// A cap of 0 or less means unknown or unusable, so it never shrinks the available
			// space.
			if (maxWidth > 0 && availableWidth > maxWidth) {
				availableWidth = maxWidth;
			}
			
			if (maxHeight > 0 && availableHeight > maxHeight) {
				availableHeight = maxHeight;
			}
		}

		// Now we can scale down the image's dimensions (a.k.a. linearly shrink the image) to ensure
		// that when measured and drawn (with "scale type" matrix for example) the image does not
		// exceed the imposed dimensions.
		Drawable image = getDrawable();
		if (image != null) {
			// The smaller scale factor wins. A 100x50 image in a 300x300 space gives factors 3 and
			// 6, so 3 is used and the result is 300x150. The +0.5 rounds to the nearest pixel.
			if (fitWidth && fitHeight) {
		    	double imageWidth = image.getIntrinsicWidth();
				double imageHeight = image.getIntrinsicHeight();
		
		    	// A drawable with no intrinsic size, such as a colour, falls back to normal
		    	// ImageView measuring.
		    	if (imageWidth > 0 && imageHeight > 0) {
		            // Math.abs keeps the factor positive when padding is larger than the spec size
		            // and the available space goes negative.
		            double xRatio = Math.abs(availableWidth / imageWidth);
		            double yRatio = Math.abs(availableHeight / imageHeight);
		            double ratio = xRatio < yRatio ? xRatio : yRatio;
		    		
		    		imageWidth *= ratio;
		    		imageHeight *= ratio;
		    		
		    		widthMeasureSpec = MeasureSpec.makeMeasureSpec(
		    				(int)(imageWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
		    		heightMeasureSpec = MeasureSpec.makeMeasureSpec(
		    				(int)(imageHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
		     	} else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		            return;
		     	}
			} else if (fitWidth) {
		    	double imageWidth = image.getIntrinsicWidth();

		    	if (imageWidth > 0) {
		    		// Only the height spec is replaced, and the width spec from the parent is
		    		// passed on unchanged.
		    		double desiredHeight = availableWidth * image.getIntrinsicHeight() / imageWidth;
		    		heightMeasureSpec = MeasureSpec.makeMeasureSpec(
		    				(int)(desiredHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
		     	} else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		            return;
		     	}
			} else if (fitHeight) {
		    	double imageHeight = image.getIntrinsicHeight();
		
		    	if (imageHeight > 0) {
		    		double desiredWidth = availableHeight * image.getIntrinsicWidth() / imageHeight;
		    		widthMeasureSpec = MeasureSpec.makeMeasureSpec(
		    				(int)(desiredWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
		     	} else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		            return;
		     	}
			} else {
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        return;
			}
		}
        
		// Without a drawable, the (possibly capped) space is not used and the original specs reach
		// ImageView.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
