package com.ibm.team.process.service.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Describes all the interesting changes to a piece of data stored in a
 * history item.
 *
 */
public class HistoryDetail {

	/**
	 * The format of a changed value
	 */
	public enum Format {
		/**
		 * Any string value
		 */
		STRING("string"), //$NON-NLS-1$
		/**
		 * Boolean format
		 */
		BOOLEAN("boolean"),//$NON-NLS-1$
		/**
		 * Date format
		 */
		DATE("date");//$NON-NLS-1$
		
		/**
		 * Set once by each constant's constructor; label() returns it unchanged, so the label text
		 * is fixed per constant.
		 */
		private String fLabel;
		
		Format(String label) {
			fLabel = label;
		}

		/**
		 * @return the label for the type
		 */		
		public String label() {
			return fLabel;
		}				
		
		/**
		 * Default format
		 */
		public static Format DEFAULT = STRING;
	}
	
	/**
	 * Describes an updated bit of text
	 */
	public static class Update {
		/**
		 * All fields are set only in the constructor and have no setters, so an Update cannot
		 * change after it is built. Null old or new values are stored as given.
		 */
		private String fOldValue;
		private String fNewValue;
		private String fScope;
		private Format fFormat;
		
		/**
		 * @param oldValue old value of the field or <code>null</code>
		 * @param newValue new value of the field or <code>null</code>
		 * @param scope piece of context that gives this datum some explanation
		 * (optional)
		 * @param format of the value being changed
		 */
		public Update(String oldValue, String newValue, String scope, Format format) {
			// The format is stored without a null check, so getFormat() can return null if the
			// caller passed null.
			fOldValue = oldValue;
			fNewValue = newValue;
			fScope = scope;
			fFormat = format;
		}
		
		/**
		 * @param oldValue old value of the field or <code>null</code>
		 * @param newValue new value of the field or <code>null</code>
		 * @param scope piece of context that gives this datum some explanation
		 * (optional) 
		 */
		public Update(String oldValue, String newValue, String scope) {
			// Leaves out the format, so the value of Format.DEFAULT at this moment is stored.
			this(oldValue, newValue, scope, Format.DEFAULT);
		}
		
		/**
		 * @param oldValue old value of the field or <code>null</code>
		 * @param newValue new value of the field or <code>null</code>
		 * @param format of the value being changed
		 */
		public Update(String oldValue, String newValue, Format format) {
			// Leaves out the scope, so getScope() returns null for this update.
			this(oldValue, newValue, null, format);
		}
		
		/**
		 * @param oldValue old value of the field or <code>null</code>
		 * @param newValue new value of the field or <code>null</code>
		 */
		public Update(String oldValue, String newValue) {
			this(oldValue, newValue, null, Format.DEFAULT);
		}
		
		/**
		 * @return the old value
		 */
		public String getOldValue() {
			return fOldValue;
		}
		
		/**
		 * @return the new value
		 */
		public String getNewValue() {
			return fNewValue;
		}
		
		/**
		 * @return scope of this change
		 */
		public String getScope() {
			return fScope;
		}
		
		/**
		 * @return format of the value being changed
		 */
		public Format getFormat() {
			return fFormat;
		}
		
	}
	
	/**
	 * Describes an item that was added or removed to a collection.
	 */
	public static class ItemAddedOrRemoved {
		/**
		 * Holds a single entry; whether it was added or removed depends only on which
		 * HistoryDetail list it goes into.
		 */
		private String fItem;
		private String fScope;
		private Format fFormat;
		
		/**
		 * @param item name of the item that was added or removed
		 * @param scope piece of context that gives this datum some explanation
		 * (optional)
		 * @param format of the item
		 */
		public ItemAddedOrRemoved(String item, String scope, Format format) {
			fItem = item;
			fScope = scope;
			fFormat = format;
		}

		/**
		 * @param item name of the item that was added or removed
		 * @param scope piece of context that gives this datum some explanation
		 * (optional)
		 */
		public ItemAddedOrRemoved(String item, String scope) {
			this(item, scope, Format.DEFAULT);
		}
		
		/**
		 * @param item name of the item that was added or removed
		 * @param format of the item
		 */
		public ItemAddedOrRemoved(String item, Format format) {
			// Leaves out the scope, so getScope() returns null.
			this(item, null, format);
		}
		
		/**
		 * @param item name of the item that was added or removed
		 */
		public ItemAddedOrRemoved(String item) {
			this(item, Format.DEFAULT);
		}
		
		/**
		 * @return the item
		 */
		public String getItem() {
			return fItem;
		}
		
		/**
		 * @return scope of this item
		 */
		public String getScope() {
			return fScope;
		}
		
		/**
		 * @return format of this item
		 */
		public Format getFormat() {
			return fFormat;
		}
		
	}
	
	/**
	 * Computed difference between two elements of a collection.
	 *
	 */
	public static class Difference {
		/**
		 * The difference text may be null; the HistoryDetail constructors forward a null
		 * difference without checking it.
		 */
		private String fDifference;
		private String fScope;
		
		/**
		 * @param difference description of the difference
		 * @param scope piece of context that gives this datum some explanation
		 * (optional)
		 */
		public Difference(String difference, String scope) {
			fDifference = difference;
			fScope = scope;
		}
		
		/**
		 * @param difference description of the difference
		 */
		public Difference(String difference) {
			this(difference, null);
		}
		
		/**
		 * @return description of the difference
		 */
		public String getDifference() {
			return fDifference;
		}

		/**
		 * @return scope of this difference
		 */
		public String getScope() {
			return fScope;
		}
		
	}
	
	/**
	 * Describes a change in some way other than with an update, an addition or a removal
	 *
	 */
	public static class CustomChange {
		private String fTitle;
		private String fDifference;
		private String fOldValue;
		private String fNewValue;
		private String fScope;
		private Format fFormat;
		/**
		 * Starts empty and grows only through addListItem; getListItems returns a read-only view
		 * of this list, not a copy.
		 */
		private List<ListItem> fListItems = new ArrayList<ListItem>();
		
		/**
		 * Private, so callers must use one of the three public constructors. Those set either
		 * difference or old/new values, never both, and leave format null unless the old/new
		 * constructor is used.
		 */
		private CustomChange(String title, String difference, String oldValue, String newValue, String scope, Format format) {
			fTitle = title;
			fDifference = difference;
			fOldValue = oldValue;
			fNewValue = newValue;
			fScope = scope;
			fFormat = format;
		}
		/**
		 * @param title title for the header of the item
		 * @param scope piece of context that gives this datum some explanation
		 * (optional)
		 */
		public CustomChange(String title, String scope) {
			// Title and scope only: difference, old value, new value and format are all null, so
			// the content has to come from list items.
			this(title, null, null, null, scope, null);
		}
		/**
		 * @param title title for the header of the item
		 * @param difference a difference summary description, null if none
		 * @param scope piece of context that gives this datum some explanation
		 * (optional)
		 */
		public CustomChange(String title, String difference, String scope) {
			// Format stays null here, unlike Update, which falls back to Format.DEFAULT.
			this(title, difference, null, null, scope, null);
		}
		/**
		 * @param title title for the header of the item
		 * @param oldValue old value of the field or <code>null</code>
		 * @param newValue new value of the field or <code>null</code>
		 * @param scope piece of context that gives this datum some explanation
		 * (optional)
		 * @param format of the value that changed
		 */
		public CustomChange(String title, String oldValue, String newValue, String scope, Format format) {
			this(title, null, oldValue, newValue, scope, format);
		}
		/**
		 * @return Title for the header of the custom change
		 */
		public String getTitle() {
			return fTitle;
		}
		
		/**
		 * @return The string to be displayed in the "Difference" column
		 * in the results table.  Returns null if no difference string
		 * has been set.
		 */
		public String getDifference() {
			return fDifference;
		}
		/**
		 * @return the old value or <code>null</code>
		 */
		public String getOldValue() {
			return fOldValue;
		}
		/**
		 * @return the new value or <code>null</code>
		 */
		public String getNewValue() {
			return fNewValue;
		}
		/**
		 * @return scope of this item
		 */
		public String getScope() {
			return fScope;
		}
		/**
		 * @return format of the value
		 */
		public Format getFormat() {
			return fFormat;
		}
		
		/**
		 * One row under a custom change; format and details may be null.
		 */
		public static class ListItem {
			private String fText;
			private Format fFormat;
			private String fDetails;

			/**
			 * @param text The string to be displayed in the list item
			 * @param format format of the string
			 * @param details Optional details of list item, not visible unless item is expanded
			 */
			public ListItem(String text, Format format, String details) {
				fText = text;
				fFormat = format;
				fDetails = details;
			}
			/**
			 * @return the text of the list item
			 */
			public String getText() {
				return fText;
			}
			/**
			 * @return format of the list item
			 */
			public Format getFormat() {
				return fFormat;
			}
			/**
			 * @return detail string of the list item
			 */
			public String getDetails() {
				return fDetails;
			}
		}
		
		public Collection<ListItem> getListItems() {
			// Read-only view that tracks later addListItem calls, so a caller holding it sees rows
			// added afterwards.
			return Collections.unmodifiableCollection(fListItems);
		}
		
		public void addListItem(String text, Format format, String details) {
			fListItems.add(new ListItem(text, format, details));
		}
		
		public void addListItem(String text, String details) {
			// Stores a null format; there is no fallback to Format.DEFAULT.
			fListItems.add(new ListItem(text, null, details));
		}
	}
	
	private String fType;
	private String fLabel;
	/**
	 * Item and state ids stay null until setChangedState is called with a non-null item.
	 */
	private String fItemId;
	private String fStateId;
	/**
	 * Defaults to false; only the three-argument constructor sets it.
	 */
	private boolean fDeferred;
	
	/**
	 * Five independent lists. isEmpty checks all of them, and merge appends to each one in the
	 * same order.
	 */
	private Collection<Update> fUpdates = new ArrayList<Update>();
	private Collection<ItemAddedOrRemoved> fAdded = new ArrayList<ItemAddedOrRemoved>();
	private Collection<ItemAddedOrRemoved> fRemoved = new ArrayList<ItemAddedOrRemoved>();
	private Collection<Difference> fDifferences= new ArrayList<Difference>();
	private Collection<CustomChange> fCustomChanges = new ArrayList<CustomChange>();
	
	/**
	 * @param type of the history item that raised the detail
	 * @param label human-readable detail
	 */
	public HistoryDetail(String type, String label) {
		fType = type;
		fLabel = label;
	}
	
	/**
	 * Used when assignment was deferred (owner or creator of item changed
	 * with new owner or creator is mapped to an archived user). 
	 * @param type of the history item that raised the detail
	 * @param label human-readable detail
	 * @param deferred <code>true</code> if owner or creator was changed to an archived user
	 */
	public HistoryDetail(String type, String label, boolean deferred) {
		// Delegates first so type and label are set; the deferred flag is then applied on top. No
		// change entries are created.
		this(type, label);
		fDeferred = deferred;
	}
	
	/**
	 * @param type of the history item that raised the detail
	 * @param label human-readable scope identifying the change uniquely
	 * @param title label to replace the scope and insert a custom feed item header.  Use this only if you really need to.
	 * @param oldValue old value of the field or <code>null</code>
	 * @param newValue new value of the field or <code>null</code>
	 * @param scope piece of context that gives this datum some explanation (optional)
	 * @param format of the value being changed
	 */
	public HistoryDetail(String type, String label, String title, String oldValue, String newValue, String scope,
			Format format) {
		// A non-null title turns the change into a CustomChange with a header instead of an
		// Update. Exactly one entry is added either way.
		this(type, label);
		if(title == null) {
			fUpdates.add(new Update(oldValue, newValue, scope, format));
		} else {
			fCustomChanges.add(new CustomChange(title, oldValue, newValue, scope, format));
		}
	}
	
	/**
	 * @param type of the history item that raised the detail
	 * @param label human-readable scope identifying the change uniquely
	 * @param oldValue old value of the field or <code>null</code>
	 * @param newValue new value of the field or <code>null</code>
	 * @param scope piece of context that gives this datum some explanation (optional)
	 * @param format of the value being changed
	 */
	public HistoryDetail(String type, String label, String oldValue, String newValue, String scope,
			Format format) {
		// The title is null, so this always records a plain Update.
		this(type, label, null, oldValue, newValue, scope, format);
	}
	
	/**
	 * @param type of the history item that raised the detail
	 * @param label human-readable scope identifying the change uniquely
	 * @param oldValue old value of the field or <code>null</code>
	 * @param newValue new value of the field or <code>null</code>
	 * @param format of the value being changed
	 */
	public HistoryDetail(String type, String label, String oldValue, String newValue,
			Format format) {
		this(type, label, oldValue, newValue, null, format);
	}
	
	/**
	 * @param type of the history item that raised the detail
	 * @param label human-readable scope identifying the change uniquely
	 * @param title label to replace the scope and insert a custom feed item header.  Use this only if you really need to.
	 * @param difference a difference summary description, null if none
	 * @param scope piece of context that gives this datum some explanation
	 * (optional)
	 */
	public HistoryDetail(String type, String label, String title, String difference, String scope) {
		// A null title records a plain Difference; a non-null title records a CustomChange that
		// has a difference summary but no old or new values.
		this(type, label);
		if(title == null) {
			fDifferences.add(new Difference(difference, scope));
		} else {
			fCustomChanges.add(new CustomChange(title, difference, scope));
		}
	}
	
	/**
	 * @param type of the history item that raised the detail
	 * @param label human-readable scope identifying the change uniquely
	 * @param difference a difference summary description, null if none
	 * @param scope piece of context that gives this datum some explanation
	 * (optional)
	 */
	public HistoryDetail(String type, String label, String difference, String scope) {
		// The title is null, so this always records a Difference, even when difference itself is
		// null.
		this(type, label, null, difference, scope);
	}
	
	/**
	 * @param type of the history item that raised the detail
	 * @param label human-readable scope identifying the change uniquely
	 * @param difference a difference summary description, null if none
	 */
	public HistoryDetail(String type, String label, String difference) {
		this(type, label, difference, null);
	}
	
	/**
	 * Sets the state of the item that is changed
	 * @param itemState curren item state
	 */
	public void setChangedState(IHistoryItem itemState) {
		// A null item is ignored, so any ids recorded earlier are kept rather than cleared.
		if (itemState != null) {
			fItemId = itemState.getItemId();
			fStateId = itemState.getStateId();
		}
	}
	
	/**
	 * @return type of the history item that raised the feed header
	 */
	public String getType() {
		return fType;
	}
	
	/**
	 * @return label of this detail
	 */
	public String getLabel() {
		return fLabel;
	}
	
	/**
	 * @return the id of the item this history detail describes
	 */
	public String getItemId() {
		return fItemId;
	}
	
	/**
	 * @return the state id used to generate the data in this history detail 
	 */
	public String getStateId() {
		return fStateId;
	}
	
	/**
	 * @return <code>true</code> if specific change details that reference data were
	 * deferred
	 */
	public boolean isDeferred() {
		return fDeferred;
	}
	
	/**
	 * Adds a change to be described in detail
	 * @param update the change 
	 */
	public void addUpdate(Update update) {
		fUpdates.add(update);
	}
	
	/**
	 * Adds changes to be described in detail
	 * @param updates the updates
	 */
	public void addUpdates(Collection<Update> updates) {
		// Appends every element, so duplicates are kept; a null collection throws a
		// NullPointerException.
		fUpdates.addAll(updates);
	}
	
	/**
	 * @return changes to update data
	 */
	public Collection<Update> getUpdates() {
		// Read-only view of the live list, not a copy.
		return Collections.unmodifiableCollection(fUpdates);
	}
	
	/**
	 * Adds an item to be described in detail
	 * @param added the item that was added
	 */
	public void itemAdded(ItemAddedOrRemoved added) {
		fAdded.add(added);
	}
	
	/**
	 * Adds items to be described in detail
	 * @param added items that were added to a collection
	 */
	public void itemsAdded(Collection<ItemAddedOrRemoved> added) {
		fAdded.addAll(added);
	}
	
	/**
	 * Adds an item to be described in detail
	 * @param removed the item that was removed
	 */
	public void itemRemoved(ItemAddedOrRemoved removed) {
		fRemoved.add(removed);
	}
	
	/**
	 * Adds items to be described in detail
	 * @param removed items that were removed from a collection
	 */
	public void itemsRemoved(Collection<ItemAddedOrRemoved> removed) {
		fRemoved.addAll(removed);
	}
	
	/**
	 * @return added items
	 */
	public Collection<ItemAddedOrRemoved> getAdditions() {
		return Collections.unmodifiableCollection(fAdded);
	}
	
	/**
	 * @return removed items
	 */
	public Collection<ItemAddedOrRemoved> getRemovals() {
		return Collections.unmodifiableCollection(fRemoved);
	}
	
	/**
	 * Adds a change to be described in detail
	 * @param difference the change
	 */
	public void addDifference(Difference difference) {
		fDifferences.add(difference);
	}
	
	/**
	 * Adds differences to be described in detail
	 * @param differences the differences
	 */
	public void addDifferences(Collection<Difference> differences) {
		fDifferences.addAll(differences);
	}
	
	/**
	 * @return differences
	 */
	public Collection<Difference> getDifferences() {
		return Collections.unmodifiableCollection(fDifferences);
	}

	/**
	 * Adds a custom change to be described in detail
	 * @param customChange the change
	 */
	public void addCustomChange(CustomChange customChange) {
		fCustomChanges.add(customChange);
	}	
	
	/**
	 * Adds custom changes to be described in detail
	 * @param customChanges the custom changes
	 */
	public void addCustomChanges(Collection<CustomChange> customChanges) {
		fCustomChanges.addAll(customChanges);
	}	
	
	/**
	 * @return custom changes
	 */
	public Collection<CustomChange> getCustomChanges() {
		return Collections.unmodifiableCollection(fCustomChanges);
	}
	
	/**
	 * Merge with another detailed history entry, could be of a different type.
	 * @param other another detailed history entry for this entry type.
	 */
	public void merge(HistoryDetail other) {
		// Appends the other detail's entries without removing duplicates. Type, label, item id,
		// state id and the deferred flag are left unchanged. Merging a detail into itself appends
		// to the same list it is iterating over, which ArrayList normally rejects with a
		// ConcurrentModificationException.
		if (other != null) {
			addUpdates(other.getUpdates());
			itemsAdded(other.getAdditions());
			itemsRemoved(other.getRemovals());
			addDifferences(other.getDifferences());
			addCustomChanges(other.getCustomChanges());
		}
	}
	
	/**
	 * @return <code>true</code> if no details recorded
	 */
	public boolean isEmpty() {
		// The deferred flag and the ids are ignored: a detail that only sets deferred is still
		// empty.
		if (fUpdates.isEmpty() && fAdded.isEmpty() && fRemoved.isEmpty() && fDifferences.isEmpty() && fCustomChanges.isEmpty())
			return true;
		
		return false;
	}
	
}
