/*
 * Wraps a MultiAutoCompleteTextView and a small progress spinner in one layout, and offers
 * suggestions from a local cache of items that grows as a content provider is queried. Each text
 * edit either binds the text straight to a cached item (single-select mode only) or schedules a
 * delayed FetchRunnable, which fetches on a background task, merges new items into the cache and
 * refilters the adapter. Separately, the adapter's Filter may call the provider itself on the
 * filter thread, then filters, sorts and caps the cache for the drop-down. Picking a suggestion
 * rewrites the text from the summaries of the selected items and notifies every registered
 * OnItemSelected listener.
 */
package com.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;

import com.lorsavan.R;
import com.valmerel.ICancelableTask;
import com.valmerel.IProgressWatcher;
import com.valmerel.ISummarizer;
import com.ralnotec.Invoker;
import com.ralnotec.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * @param <T> suggested item
 * 1.dynamic load items adapter
 * 2.can add item
 */
public abstract class DynamicAutoCompleteEditTextView<T> extends FrameLayout {
	
	/**
	 * When the provider implements this, the delayed fetch calls provideExactly instead of
	 * provide; the adapter's filter pass still calls provide.
	 */
	public static interface IExactlyContentProvider<T> extends IContentProvider<T> {
        List<T> provideExactly(String start, int number);		
	}
	
	/**
	 * provide receives the current text and maxResult on both fetch paths; getComparator orders
	 * the filtered suggestions for a key, and null leaves them in cache order.
	 */
	public static interface IContentProvider<T> {
		Comparator<T> getComparator(String start);
		
		List<T> provide(String start, int number);
	}
	
	public static interface OnItemSelected<T> {
		void onItemSelected(T selected);
	}

	MultiAutoCompleteTextView autoCompleteTextView;
	ProgressBar progressBar;
	IContentProvider<T> contentProvider;
	ISummarizer<T> summarizer;
	
	/**
	 * Cache of every known suggestion, shared by the UI thread, the filter thread and fetch
	 * results, so each access synchronizes on the list itself; besides setItems, entries are only
	 * ever added.
	 */
	List<T> items = new ArrayList<T>();
	/**
	 * In single-select mode this holds at most one item; it is cleared whenever the text becomes
	 * empty.
	 */
	List<T> selectedItems = new ArrayList<T>();
	List<OnItemSelected<T>> onItemSelecteds= new ArrayList<DynamicAutoCompleteEditTextView.OnItemSelected<T>>();
	/**
	 * Passed to providers and used to cap the sorted filter results.
	 */
	int maxResult = 50;
	
	boolean supportMultiAutoComplete = true;
	
	public void setMaxResult(int maxResult) {
		this.maxResult = maxResult;
	}
	
	public void setSummarizer(ISummarizer<T> summarizer) {
		this.summarizer = summarizer;
	}
	
	public void setContentProvider(IContentProvider<T> contentProvider) {
		this.contentProvider = contentProvider;
	}
	
	/**
	 * Copies the given list, so later changes to the caller's list do not reach the cache; null
	 * gives an empty cache.
	 */
	public void setItems(List<T> items) {
		items = items == null ? new ArrayList<T>(): items;
		this.items = new ArrayList<T>(items);
	}
	
	public List<T> getSelectedItem() {
		return selectedItems;
	}
	
	public void addTextChangedListener(TextWatcher watcher) {
		this.autoCompleteTextView.addTextChangedListener(watcher);
	}
	
	public void addOnItemSelectedListener(OnItemSelected<T> onItemSelected) {
		onItemSelecteds.add(onItemSelected);
	}
	
	public void removeOnItemSelectedListener(OnItemSelected<T> onItemSelected) {
		onItemSelecteds.remove(onItemSelected);
	}
	
	public MultiAutoCompleteTextView getAutoCompleteTextView() {
		return autoCompleteTextView;
	}
	
	/**
	 * Only in single-select mode with a summarizer: if the whole text equals the summary of a
	 * cached item, that item is selected without rewriting the text, and true tells the watcher to
	 * skip fetching.
	 */
	private synchronized boolean autoBind() {
	    boolean bonded = false;
	    if (!this.supportMultiAutoComplete && this.summarizer != null) {
	        String value = getText();
	        synchronized (this.items) {
    	        for(T item: this.items) {
    	            if (value.equals(this.summarizer.summarize(item))) {
    	                selected(0, item, false);
    	                bonded = true;
    	                break;
    	            }
    	        }
	        }
	    }
	    return bonded;
	}
	
	public void setSupportMultiAutoComplete(boolean supportMultiAutoComplete) {
		this.supportMultiAutoComplete = supportMultiAutoComplete;
	}
	
	/**
	 * pos is not used. Rebuilds the text from all selected items' summaries, each followed by a
	 * comma in multi-select mode, e.g. "Ann,Bob," for two selections.
	 */
	private void selected(int pos, T selected, boolean setText) {
	    if (!this.supportMultiAutoComplete) {
	        this.selectedItems.clear();
	    }
		if (!this.selectedItems.contains(selected)) {
		    this.selectedItems.add(selected);
		}
		StringBuilder builder = new StringBuilder();
		for (T s: this.selectedItems) {
		    builder.append(this.summarizer.summarize(s) + (this.supportMultiAutoComplete ? "," : ""));
		}
		// The watcher is detached while the text is replaced so this programmatic change does not
		// start a fetch; it is reattached 500 ms later.
		if (setText) {
    		autoCompleteTextView.removeTextChangedListener(textWatcher);
    		setText(builder.toString());
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoCompleteTextView.addTextChangedListener(textWatcher);
                }
            }, 500);
		}
		// Puts the caret after the rebuilt text, so the next token is typed after the last comma.
		autoCompleteTextView.setSelection(builder.length());
		for(OnItemSelected<T> on: this.onItemSelecteds) {
			on.onItemSelected(selected);
		}
	}
	
	/**
	 * Uses same() to decide whether the item is already cached; an unknown item is added to the
	 * cache first. Either way the text is rewritten.
	 */
	public void setSelectedItem(T selected) {
	    boolean exist = false;
	    synchronized (this.items) {
	    for(T item: this.items) {
	        if (same(item, selected)) {
	            exist = true;
	            break;
	        }
	    }
	    }
	    if (exist) {
	        selected(0, selected, true);
	    } else {
	        synchronized (this.items) {
	            this.items.add(selected);
	        }
	        selected(0, selected, true);
	    }
	}
	
	public DynamicAutoCompleteEditTextView(Context context) {
		super(context);
		
		removeAllViews();
		
		this.autoCompleteTextView = new MultiAutoCompleteTextView(context);
		this.autoCompleteTextView.setTextColor(Color.BLACK);
		// A single typed character is enough to start filtering.
		this.autoCompleteTextView.setThreshold(1);
		this.autoCompleteTextView.setSingleLine(true);
		this.autoCompleteTextView.setMinLines(1);
		this.autoCompleteTextView.setMaxLines(1);
		// Entries are separated by commas; getCurrentToken uses the same tokenizer to find the
		// token being typed.
		MultiAutoCompleteTextView.Tokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
		this.autoCompleteTextView.setTokenizer(tokenizer);
		this.progressBar = new ProgressBar(context);
		this.progressBar.setVisibility(View.INVISIBLE);
		// Side length of the square spinner, which sits over the right end of the text field
		// because both children share this FrameLayout.
		int width = getResources().getDimensionPixelSize(R.dimen.progress_item_width);
		System.out.println("Size: " + width);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		addView(autoCompleteTextView, params);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(width, width);
		params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		addView(progressBar, params2);
		
		autoCompleteTextView.addTextChangedListener(textWatcher);
		
		dynamicAdapter = new DynamicAdapter();
		this.autoCompleteTextView.setAdapter(dynamicAdapter);
		
		// Cancels any pending fetch and marks the adapter invalid so the filter pass triggered by
		// the rewritten text skips one provider call before the item is selected.
		autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
			    cancelTask();
			    dynamicAdapter.setValid(false);
			    selected(pos, (T) adapter.getItemAtPosition(pos), true);
			}
		});
		
	}
	
	/**
	 * Subclasses may return another row layout; getView inflates it for each suggestion row.
	 */
	protected int getItemLayoutId() {
	    return R.layout.auto_complete_item;
	}
	
	/**
	 * Default does nothing, so rows stay unbound unless a subclass fills the inflated view for the
	 * given item.
	 */
	protected void setupView(int index, T data, View view) {
	    
	}

	public void setText(String text) {
		this.autoCompleteTextView.setText(text);
	}
	
	/**
	 * Keeps cached items the summarizer matches against the key, dropping duplicates by equals;
	 * with no summarizer the result is empty.
	 */
	private List<T> filterObj(String key) {
	    System.out.println("Before filter " + this.items.size() + " with " + key);
		List<T> items = new ArrayList<T>();
		synchronized (this.items) {
		for (T t: this.items) {
			if (summarizer != null && this.summarizer.matched(key, t) && !items.contains(t)) {
				items.add(t);
			}
		}
		}
		System.out.println("After filter " + items.size() + " with " + key);
		return items;
	}
	
	/**
	 * Uses equals through contains, not same().
	 */
	private boolean existed(T t) {
		return this.items != null && this.items.contains(t);
	}
	
	public void setHint(String hint) {
	    this.autoCompleteTextView.setHint(hint);
	}
	
	public void setMaxLines(int lines) {
	    this.autoCompleteTextView.setMaxLines(lines);
    }
	
	public void setMinLine(int line) {
	    this.autoCompleteTextView.setMinLines(line);
	}
	
	public String getText() {
		return this.autoCompleteTextView.getText().toString();
	}
	
	/**
	 * In multi-select mode the token being typed, from the last comma to the caret, as the
	 * drop-down filter gets it; otherwise the whole text.
	 */
	private String getCurrentToken() {
		String text = getText();
		if (!this.supportMultiAutoComplete) {
			return text;
		}
		int end = this.autoCompleteTextView.getSelectionEnd();
		// Example: text "a, bo" with the caret at 5 gives a token start of 3 (after the comma and
		// the skipped space), so the token is "bo".
		return text.substring(new MultiAutoCompleteTextView.CommaTokenizer().findTokenStart(text, end), end);
	}
	
	FetchRunnable fetchRunnable;
	
	TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // An emptied field drops all selections and starts no fetch.
            if (TextUtils.isEmpty(s)) {
                selectedItems.clear();
            } else {
                try {
                    boolean autoBind = autoBind();
                    if (!autoBind) {
                        cancelTask();
                        fetchRunnable = new FetchRunnable();
                        // Each edit cancels the previous pending fetch and reschedules, so only a
                        // pause in typing fetches; the wait is 1500 ms instead of 500 ms while the
                        // adapter's own provider call is running.
                        postDelayed(fetchRunnable, dynamicAdapter.isLoading() ? 1500: 500);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    
    /**
     * Marks the runnable cancelled, which also cancels its background task if already started, and
     * removes it from the message queue if still pending.
     */
    private void cancelTask() {
        if (this.fetchRunnable != null) {
            this.fetchRunnable.setCancel(true);
            removeCallbacks(fetchRunnable);
        }
    }
	
	DynamicAdapter dynamicAdapter;
	
	/**
	 * Fetches on a background task and merges the results into items. The text (in multi-select
	 * mode its current token) is read when the runnable runs, not when the edit happened.
	 */
	private class FetchRunnable implements Runnable {

        /**
         * Checked only when run starts; after that, cancelling goes through the task.
         */
        private boolean cancel = false;
        private ICancelableTask task;
        
        public void setCancel(boolean cancel) {
            this.cancel = cancel;
            if (this.task != null && cancel) {
                this.task.cancel();
            }
        }
        
        @Override
        public void run() {
            if (contentProvider == null || this.cancel) {
                return;
            }
            
            // Read on the UI thread before the task starts, so the background operation queries
            // with a fixed string.
            final String text = getCurrentToken();
            task = Invoker.invoke(new Task<Void, List<T>> () {

                @Override
                public List<T> operate(Void... params) throws Exception {
                    System.out.println("get more..... " + text);
                    return contentProvider instanceof IExactlyContentProvider ? ((IExactlyContentProvider<T>) contentProvider).provideExactly(text, maxResult)
                            : contentProvider.provide(text, maxResult);
                }

                @Override
                public void updateUI(List<T> result) {
                    // Only items not already present are added. The adapter is then refiltered
                    // against the current token, which may differ from the fetched one.
                    if (result != null) {
                        synchronized (items) {
                            for (T t: result) {
                                if (!existed(t)) {
                                    System.out.println("Add more " + t + " with " + text);
                                    items.add(t);
                                }
                            }
                        }
                    }
                    dynamicAdapter.notifyDataSetChangedImpl();
                    System.out.println("notify changed: " + text + ", " + dynamicAdapter.getCount() + " items: " + items.size());
                }

                @Override
                protected void onTaskCanceled() {
                    super.onTaskCanceled();
                    System.out.println("task wask cancel: " + text);
                }
                
                @Override
                public boolean handleErrorInUI(Throwable e) {
                    return true;
                }
                
            }, new ProgressWatcher(), new Void[]{null});
        }
    }
	

	private class ProgressWatcher implements IProgressWatcher {
        @Override
        public void onTaskBegins() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTaskEnds() {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onInfo(String info) {
            
        }
    }
	
	/**
	 * Holds the filtered suggestion list shown in the drop-down; filtering may also query the
	 * provider synchronously and merge its results into the outer cache.
	 */
	private class DynamicAdapter extends BaseAdapter implements Filterable {
		
		/**
		 * Shadows the outer cache: this is only the current filtered subset.
		 */
		List<T> items = new ArrayList<T>();
		/**
		 * True while performFiltering is calling the provider; concurrent filter passes then only
		 * filter the cache.
		 */
		private boolean isLoading = false;
		/**
		 * Set false by an item click so the next filter pass skips the provider call; that pass
		 * sets it back to true.
		 */
		private boolean valid = true;
		ProgressWatcher progressWatcher = new ProgressWatcher();
		
		/**
		 * Invalidating also hides the spinner straight away.
		 */
		public void setValid(boolean valid) {
		    this.valid = valid;
		    if (!this.valid) {
		        this.progressWatcher.onTaskEnds();
		    }
		}
		
		private Filter filter = new Filter()  {
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence key, FilterResults result) {
				items = (List<T>) result.values;
				int count = getCount();
				// An empty result signals observers that the data is invalid rather than changed.
				if (count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
				System.out.println ("Got " + getCount() + " suggestion...");
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence key) {
				FilterResults result;
				if (key == null) {
					result = new FilterResults();
					result.values = new ArrayList<T>();
					result.count = 0;
					isLoading = false;
				} else {
					// Only one filter pass at a time queries the provider, and none right after an
					// item click.
					if (!isLoading && valid) {
						isLoading = true;
						List<T> items = null;
						final String start = key.toString();
						if (contentProvider != null) {
							// performFiltering runs off the UI thread, so spinner changes are
							// posted to the view.
							post(new Runnable() {
								@Override
								public void run() {
									progressWatcher.onTaskBegins();
								}
							});
							// A blocking call on the filter thread, unlike FetchRunnable's
							// background task.
							items = contentProvider.provide(start, maxResult);
							post(new Runnable() {
								@Override
								public void run() {
									progressWatcher.onTaskEnds();
								}
							});
							System.out.println("Loading: " + start + " provided: " + items);
						}
						
						if (items != null) {
							synchronized (DynamicAutoCompleteEditTextView.this.items) {
							for (T t: items) {
								if (!existed(t)) {
									System.out.println("Add " + t);
									DynamicAutoCompleteEditTextView.this.items.add(t);
								} else {
									System.out.println("Does not add " + t);
								}
							}
							}
						}
						// Filtering uses start, the key this pass was given, so results match what
						// the drop-down asked for.
						result = getItems(start);
						isLoading = false;
					} else {
					    if (!valid) {
					        valid = true;
					    }
						result = getItems(key.toString());
					}
				}
				
				return result;
			}

            private FilterResults getItems(String start) {
                List<T> items = filterObj(start);
                Comparator<T> comparator = contentProvider == null ? null : contentProvider.getComparator(start);
                if (comparator != null) {
                	Collections.sort(items, comparator);
                }
                // Caps after sorting, e.g. 80 matches with maxResult 50 keep the first 50 in
                // comparator order.
                if (items.size() > maxResult) {
                	items = items.subList(0, maxResult);
                }
                System.out.println("After sort: " + items.size());
                FilterResults result = new FilterResults();
                result.values = items;
                result.count = items.size();
                return result;
            }
		};
		
		@Override
		public Filter getFilter() {
			
			return filter;
		}
		
		public boolean isLoading() {
		    return this.isLoading;
		}
		
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}
		
		/**
		 * Refilters by the current token without sorting or the maxResult cap.
		 */
		public void notifyDataSetChangedImpl() {
		    // Refilters the cache by the current token without sorting or the maxResult cap, then
		    // notifies observers directly.
		    items = filterObj(getCurrentToken());
		    super.notifyDataSetChanged();
		}
		
		@Override
		public T getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates without a parent, and a recycled convertView is reused as is.
				view = LayoutInflater.from(getContext()).inflate(getItemLayoutId(), null);
			}
			setupView(position, getItem(position), view);
			return view;
		}
	}
	
	/**
	 * Used only by setSelectedItem to find an item in the cache; subclasses may compare by key
	 * instead of equals.
	 */
	protected boolean same(T t, T o) {
	    return t.equals(o);
	}
	
}
