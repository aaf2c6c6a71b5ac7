package sawt.safeer.elbolbol;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that widens the column count on large screens so each column stays close to
 * the width it would have across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	// Number of columns to target
	protected int spanCount;
	
	// Use a weak reference to the recycler view because we don't want this particular object to control the lifecycle of the
	// recycler view or anything else in the activity
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Determines the optimum number of columns to give to the grid layout manager based on the current width of the recyclerView.
	 */
	protected final int computeSpanCount(final int spanCount) {
		int result = spanCount;
		
		// Use the WeakReference so that we don't hang onto this particular RecyclerView forever
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			// Can't do anything meaningful with the width of the recyclerView until its layout has been completed, so just
			// keep the supplied span count and recompute it once the layout is done
			// TODO: Investigate post hooks so that this doesn't display the initial very not optimized number
			if (recyclerView.getWidth() == 0) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
				
			} else {
				// Only adjust the number of columns on large screens
				final Context context = recyclerView.getContext();
				if (ScreenUtils.isLargeScreen(context)) {
					// Find the span count whose column width comes closest to the column width the supplied span count
					// would give on the full screen width
					final int width = recyclerView.getWidth();
					// spanCount must be at least 1, or this divides by zero. For example, a screen
					// 1200 wide with 2 columns gives an ideal column width of 600.
					final int idealWidth = ScreenUtils.getScreenWidth(context) / spanCount;
					int bestDiff = Integer.MAX_VALUE;
					int bestSpanCount = spanCount;
					int lastDiff = Integer.MAX_VALUE;
					// At most nine counts are tried, from spanCount to spanCount + 8. Because
					// candidates only go up, the result is never below the supplied count.
					for (int i = 0; i < 9; i++) {
						// Compute the next span count to be tried out
						final int candidateSpanCount = spanCount + i;
						
						// Compute the diff between the resulting column width and the ideal width
						final int diff = Math.abs(width / candidateSpanCount - idealWidth);
						
						// Keep the best span count so far, and stop as soon as the diff starts getting worse
						if (diff < bestDiff) {
							bestSpanCount = candidateSpanCount;
							bestDiff = diff;
						} else if (diff > lastDiff) {
							// Example: with a view 1000 wide and an ideal of 600, 2 columns miss
							// by 100 and 3 columns miss by 267, so the search stops and keeps 2.
							break;
						}
						lastDiff = diff;
					}
					
					result = bestSpanCount;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void onAttachedToWindow(final RecyclerView view) {
		super.onAttachedToWindow(view);

		// Save a weak reference to the recyclerview, and update the span count
		recyclerViewRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(this.spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		// Clear the weak reference to the recycler view
		recyclerViewRef = new WeakReference<>(null);
	}
	
	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		
		// Keeping the field in step means the next recompute starts from the last applied count.
		this.spanCount = spanCount;
	}

    /**
     * Listener that recomputes the number of columns once the recycler view has been laid out and its width is known.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    	private RecyclerView recyclerView;
		
    	public ColumnLayoutListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
        public final void onGlobalLayout() {
        	// The listener removes itself first so it runs only once per registration.
        	// removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases use
        	// the deprecated name.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                
        	} else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        	}
        	
			// Re-fit the grid of elements now that we have legitimate width measurements for them 
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
