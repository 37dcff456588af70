/*
 * Stand-in for FancyCoverFlowAdapter of the FancyCoverFlow library, written from this project's
 * calls (not the library's code): hands each item to the cover flow inside a
 * FancyCoverFlowItemWrapper, which can draw it with less colour.
 */
package asia.solution.online.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	/**
	 * reusableView: the item view of a wrapper being reused, or null. The item's own layout
	 * params, if any, size the wrapper in the cover flow.
	 */
	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FancyCoverFlowItemWrapper wrapper;
		View reusable = null;
		if (convertView instanceof FancyCoverFlowItemWrapper) {
			wrapper = (FancyCoverFlowItemWrapper) convertView;
			if (wrapper.getChildCount() > 0)
				reusable = wrapper.getChildAt(0);
		} else {
			wrapper = new FancyCoverFlowItemWrapper(parent.getContext());
		}
		View item = getCoverFlowItem(position, reusable, parent);
		if (item != reusable) {
			wrapper.removeAllViews();
			if (item.getParent() instanceof ViewGroup)
				((ViewGroup) item.getParent()).removeView(item);
			wrapper.addView(item);
		}
		ViewGroup.LayoutParams params = item.getLayoutParams();
		if (params != null)
			wrapper.setLayoutParams(new Gallery.LayoutParams(params.width, params.height));
		return wrapper;
	}
}
