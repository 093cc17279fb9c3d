/*
 * Swing TreeModel over a three-level tree of settings: a root, named groups, and items that each
 * hold a key, label, type, value and flags. Besides the tree calls, it numbers rows flatly. Each
 * group counts as one row, followed by its items only while its expanded flag is false, and
 * indexOf, getNodeAt, getValueAt, setValueAt and setExpanded all use that numbering. Values pass
 * through ValueConverter on the way in and out, and masked values read back as asterisks.
 */
package IxriRo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SettingsTreeModel implements TreeModel {

	private RootNode root;
	private EventListenerList listeners = new EventListenerList();

	public SettingsTreeModel() {
		root = new RootNode();
	}

	/**
	 * Groups are matched by name ignoring case and created at the end on first use, and items are
	 * appended in call order.
	 */
	public void addItem(String groupName, String key, String label, String type, Object value, Object defaultValue, boolean readOnly, boolean masked, boolean required){
		GroupNode targetGroup = null;
		
		for(GroupNode g : root.groups){
			if(groupName.equalsIgnoreCase(g.name)){
				targetGroup = g;
			}
		}
		
		if(targetGroup == null){
			targetGroup = new GroupNode(groupName);
			root.groups.add(targetGroup);
		}
		
		targetGroup.items.add(new ItemNode(key, label, type, value, defaultValue, readOnly, masked, required));
	}
	
	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof RootNode) {
			return ((RootNode) parent).groups.get(index);
		} else if (parent instanceof GroupNode) {
			return ((GroupNode) parent).items.get(index);
		} else {
			// Parents other than the root or a group have no children.
			return null;
		}
	}

	public void setChild(Object parent, int index, Object child) {
		if (parent instanceof RootNode) {
			((RootNode) parent).groups.set(index, (GroupNode) child);
		} else if (parent instanceof GroupNode) {
			((GroupNode) parent).items.set(index, (ItemNode) child);
		}
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof RootNode) {
			return ((RootNode) parent).groups.size();
		} else if (parent instanceof GroupNode) {
			return ((GroupNode) parent).items.size();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only items are leaves, so an empty group is still not a leaf.
		if (node instanceof ItemNode) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof RootNode) {
			return ((RootNode) parent).groups.indexOf(child);
		} else if (parent instanceof GroupNode) {
			return ((GroupNode) parent).items.indexOf(child);
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener listener) {
		listeners.add(TreeModelListener.class, listener);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener listener) {
		listeners.remove(TreeModelListener.class, listener);
	}

	class RootNode {
		public List<GroupNode> groups = new ArrayList<GroupNode>();

		public RootNode() {
		}
	}

	public class GroupNode {
		public final String name;
		public List<ItemNode> items;
		public boolean expanded;
		
		public GroupNode(String name) {
			this.name = name;
			this.items = new ArrayList<ItemNode>();
			this.expanded = false;
		}

		@Override
		public String toString() {
			return name;
		}
		
	}

	public static class ItemNode {
		
		public static final String[] options = {
			"true",
			"false",
			};
		
		public final String key;
		public final String label;
		public final String type;
		public final Object defaultValue;
		public final boolean readOnly;
		public final boolean masked;
		public final boolean required;
		
		public Object value;
			
		public ItemNode(String key, String label, String type, Object value, Object defaultValue, boolean readOnly, boolean masked, boolean required) {
			super();
			
			this.key = key;
			this.label = label;
			this.type = type;
			this.value = value;
			this.defaultValue = defaultValue;
			this.readOnly = readOnly;
			this.masked = masked;
			this.required = required;
		}

		public boolean isBoolean(){
			// True when type is "Boolean" or "bool" as judged by StringUtil.sameText.
			return StringUtil.sameText("Boolean", type) || StringUtil.sameText("bool", type); 
		}
		
		@Override
		public String toString(){
			return key;
		}
		
	}

	/**
	 * Counts rows as getNodeAt does and returns the index of the last matching group name or
	 * visible item label, or -1. For example, group A with items x and y, then group B, gives A=0,
	 * x=1, y=2, B=3; with A expanded, B=1.
	 */
	public int indexOf(String group){
		int count = -1;
		int index = -1;

		for(GroupNode node : root.groups){
			count++;

			if(StringUtil.matchesText(node.name, group)){
				index = count;
			}
			
			if(!node.expanded){
				for(ItemNode item : node.items){
					count++;

					if(StringUtil.matchesText(item.label, group)){
						index = count;
					}
				}
			}
		}

		return index;
	}
	
	public Object getValueAt(int index){
		Object n = getNodeAt(index);
		
		if(n instanceof ItemNode){
			ItemNode i = (ItemNode)n;
			Object val = i.value;
			
			// Convertible strings are shown in display form.
			if(val instanceof String && ValueConverter.canConvert((String)val)){
				val = ValueConverter.toDisplayValue((String)val);
			}
			
			// Masking counts the characters of the raw value, so "abc" reads as "***". Rows that
			// are groups give null.
			if(i.masked && i.value != null){
				int len = i.value.toString().length();

				StringBuilder sb = new StringBuilder(len);

				while(len-- > 0){
					sb.append("*");
				}
				
				val = sb.toString();
			}
			
			return val;
		}
		
		return null;
	}
	
	public void setValueAt(int index, Object value){
		Object n = getNodeAt(index);
		
		// Convertible strings are put in stored form before the comparison, and group rows are
		// ignored.
		if(value instanceof String && ValueConverter.canConvert((String)value)){
			value = ValueConverter.toStoredValue((String)value);
		}
		
		// Equal text leaves the item unchanged; a null value has no text.
		if(n instanceof ItemNode && !StringUtil.sameText(Objects.toString(((ItemNode)n).value, null), Objects.toString(value, null))){
			((ItemNode)n).value = value;
		}
	}
	
	public Object getNodeAt(int index){
		int count = -1;
		
		for(GroupNode node : root.groups){
			count++;

			if(count == index){
				return node;
			}
			
			if(!node.expanded){
				for(ItemNode item : node.items){
					count++;

					if(count == index){
						return item;
					}
				}
			}
		}

		// An index past the last row, or below 0, gives null.
		return null;
	}
	
	public void setExpanded(int index, boolean expanded){
		Object n = getNodeAt(index);
		
		// Only group rows change, and the flag shifts the numbering of every later row.
		if(n instanceof GroupNode){
			((GroupNode)n).expanded = expanded;
		}
	}
	
	/**
	 * Builds an item the same way addItem does, though addItem does not call it.
	 */
	protected ItemNode createItem(String key, String label, String type, Object value, Object defaultValue, boolean readOnly, boolean masked, boolean required){
		return new ItemNode(key, label, type, value, defaultValue, readOnly, masked, required);
	}
	
}
