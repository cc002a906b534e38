/*
 * Builds comparators for sorting app models: contacts by name, chat threads and stickers by time,
 * search results by score, and collections and labels by order. Each call returns a new anonymous
 * comparator that holds no state. Most wrap their body in try/catch and return 0, meaning equal,
 * when a cast fails or a compared field is null, so sorting goes on instead of throwing.
 */
package com.jalrolix.mocha.helper;

import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.SearchQuery;
import com.jalrolix.mocha.database.model.ServiceLabel;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerItem;

import java.text.Collator;
import java.util.Comparator;

public class SortComparators {
	private static Collator collator;
	
	static {
		collator = Collator.getInstance(MiscConstants.Locales.locale);
	}
	
	/**
	 * Casts both objects to ContactModel and compares names with String.compareTo, which orders by
	 * UTF-16 code units, so case matters: "Zoe" sorts before "an".
	 */
	public static Comparator<Object> nameComparator()
	{
	    return new Comparator<Object>()
	    {
	        @Override
	        public int compare(Object o1, Object o2)
	        {
	        	try {
		        	ContactModel contact1 = (ContactModel) o1;
		        	ContactModel contact2 = (ContactModel) o2;
		            String applicationName1 = contact1.getName();
					String applicationName2 = contact2.getName();
					
					return (applicationName1.compareTo(applicationName2));
	        	} catch (Exception e) {
	        	}
	        	
        		return 0;
	        }
	    };
	}
	
	public static Comparator<Object> timestampComparator()
	{
	    return new Comparator<Object>()
	    {
	        @Override
	        public int compare(Object o1, Object o2)
	        {
	        	try {
		        	ChatThread thread1 = (ChatThread) o1;
		        	ChatThread thread2 = (ChatThread) o2;
		            Long l1 = thread1.getLastActivityTime();
					Long l2 = thread2.getLastActivityTime();
					
					// The arguments are swapped so the larger lastActivityTime comes first; for
					// times 100 and 200, the thread with 200 is placed ahead.
					return l2.compareTo(l1);
	        	} catch (Exception e) {
	        	}
	        	
        		return 0;
	        }
	    };
	}
	
	public static Comparator<SearchQuery> searchQueryComparator()
	{
		return new Comparator<SearchQuery>()
		{
			@Override
			public int compare(SearchQuery obj1, SearchQuery obj2)
			{
				// Sorts by descending score, then by descending listen count on ties: with scores
				// 5 and 5 and listens 3 and 9, the 9 comes first. There is no try/catch here, so a
				// null argument throws.
				int result = obj2.getScore() - obj1.getScore();
				if (result == 0) {
					result = obj2.getListenNo() - obj1.getListenNo();
				}
				
				return result;
			}
		};
	}

	public static Comparator<StickerItem> recentTimeComparator()
	{
		return new Comparator<StickerItem>()
		{
			@Override
			public int compare(StickerItem obj1, StickerItem obj2)
			{
				try {
					Long l1 = obj1.getRecentTime();
					Long l2 = obj2.getRecentTime();

					// Puts the most recently used sticker first, by descending recentTime.
					return l2.compareTo(l1);
				} catch (Exception e) {
				}

				return 0;
			}
		};
	}
	
	public static Comparator<StickerItem> orderComparator()
	{
		return new Comparator<StickerItem>()
		{
			@Override
			public int compare(StickerItem obj1, StickerItem obj2)
			{
				try {
					Integer i1 = obj1.getOrder();
					Integer i2 = obj2.getOrder();

					// Ascending order; unlike the collection and label comparators below, lower
					// order values come first.
					return (i1.compareTo(i2));
				} catch (Exception e) {
				}

				return 0;
			}
		};
	}

	public static Comparator<StickerCollection> stickerOrderComparator()
	{
		return new Comparator<StickerCollection>()
		{
			@Override
			public int compare(StickerCollection obj1, StickerCollection obj2)
			{
				try {
					Integer i1 = obj1.getOrder();
					Integer i2 = obj2.getOrder();
					
					// Descending order, so order 5 sorts before order 2.
					return (i2.compareTo(i1));
				} catch (Exception e) {
				}

				return 0;
			}
		};
	}
	
	public static Comparator<StickerCollection> stickerLastStickyComparator()
	{
		return new Comparator<StickerCollection>()
		{
			@Override
			public int compare(StickerCollection obj1, StickerCollection obj2)
			{
				try {
					Long l1 = obj1.getLastSticky();
					Long l2 = obj2.getLastSticky();

					// Puts the newest lastSticky first.
					return (l2.compareTo(l1));
				} catch (Exception e) {
				}

				return 0;
			}
		};
	}
	
	public static Comparator<ServiceLabel> modelOrderComparator()
	{
		return new Comparator<ServiceLabel>()
		{
			@Override
			public int compare(ServiceLabel obj1, ServiceLabel obj2)
			{
				try {
					Integer i1 = obj1.getOrder();
					Integer i2 = obj2.getOrder();

					// Descending by order, as for sticker collections.
					return (i2.compareTo(i1));
				} catch (Exception e) {
				}

				return 0;
			}
		};
	}

	/** Threads by last activity, the most recent first (timestampComparator). */
	public static Comparator<Object> getThreadComparator() {
		return timestampComparator();
	}
}
