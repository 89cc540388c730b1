/*
 * A GridLayoutManager that in landscape raises the span count, so columns stay about as wide as
 * portrait columns. The spanCount field holds the base count given through setSpanCount.
 * computeSpanCount derives the effective count from it when the manager is attached. If the view
 * has not been measured yet, the computation is deferred to a one-shot global layout listener.
 */
package com.torvinix.daddy;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		/**
		 * The listener removes itself first so it fires only once, using the pre-Jelly Bean method
		 * name where needed.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			// Goes to super.setSpanCount so the base spanCount field is not overwritten by the
			// computed value.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}

		public GlobalLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView=recyclerView;
		}

		private RecyclerView recyclerView;
	}

	/**
	 * Weak, so the manager does not keep a detached view alive; it is reset to empty on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef=new WeakReference<RecyclerView>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context,int spanCount)
	{
		super(context,spanCount);
	}
	
	/**
	 * Example: portrait width 720 and spanCount 2 give a target of 360. For a landscape view width
	 * of 1280, the candidates are 3 at 426 (delta 66), 4 at 320 (delta 40) and 5 at 256 (delta
	 * 104). The growing delta stops the loop, so the result is 4. At most nine candidates,
	 * spanCount to spanCount+8, are tried.
	 */
	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView view=recyclerViewRef.get();
		if(view==null)
			return spanCount;
		// A width of 0 means the view has not been laid out yet. The base count is used for now
		// and recomputed after layout.
		if(view.getWidth()==0)
		{
			view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(view));
			return spanCount;
		}
		Context context=view.getContext();
		if(DisplayUtils.isLandscape(context))
		{
			// pick the span count whose column width comes closest to the target column width
			int viewWidth=view.getWidth();
			int targetColumnWidth=DisplayUtils.getPortraitScreenWidth(context)/spanCount;
			int minDeltaWidth=Integer.MAX_VALUE;
			int minDeltaWidthSpanCount=spanCount;
			int previousDeltaWidth=Integer.MAX_VALUE;
			for(int i=0;i<9;i++)
			{
				int candidateSpanCount=spanCount+i;
				int candidateColumnWidth=viewWidth/candidateSpanCount;
				int deltaWidth=Math.abs(candidateColumnWidth-targetColumnWidth);
				if(deltaWidth<minDeltaWidth)
				{
					minDeltaWidth=deltaWidth;
					minDeltaWidthSpanCount=candidateSpanCount;
				}
				else if(deltaWidth>previousDeltaWidth)
					break;
				previousDeltaWidth=deltaWidth;
			}
			return minDeltaWidthSpanCount;
		}
		return spanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef=new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view,recycler);
		recyclerViewRef=new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// The count set from outside is recorded so every recompute starts from it. Computed counts
		// go to super.setSpanCount and leave it alone.
		this.spanCount=spanCount;
	}
}
