/*
 * Assembles TreeNode trees from handler events kept on two stacks. pushNode opens a node, taking
 * its name from the name stack when given null. popNode closes the node, attaching it to the node
 * below or, if it was the last open node, storing it by name for getNamedNode. Each pushName must
 * come before the addAttribute or null pushNode that consumes it.
 */
package IxriRo;

import java.util.Hashtable;
import java.util.Stack;

class ObjectTreeBuilder implements TreeHandler
{
	private Stack<String> nameStack;
	private Stack<TreeNode> nodeStack;
	private Hashtable<String, TreeNode> namedNodes;

	public ObjectTreeBuilder()
	{
		this.nameStack = new Stack<String>();
		this.nodeStack = new Stack<TreeNode>();
		this.namedNodes = new Hashtable<String, TreeNode>();
	}

	@Override
	public void pushNode(String name)
	{
		if (name == null)
		{
			name = this.nameStack.pop();

			TreeNode node = new TreeNode(name);

			this.nodeStack.push(node);
		}
		else
		{
			TreeNode node = new TreeNode(name);

			this.nodeStack.push(node);
		}
	}

	@Override
	public void popNode()
	{
		if (this.nodeStack.size() == 1)
		{
			TreeNode node = this.nodeStack.pop();

			// A later root with the same name replaces the earlier one.
			this.namedNodes.put(node.getName(), node);
		}
		else
		{
			TreeNode node = this.nodeStack.pop();
			TreeNode parent = this.nodeStack.peek();

			parent.addChild(node);
		}
	}

	@Override
	public void pushName(String name)
	{
		this.nameStack.push(name);
	}

	@Override
	public void addAttribute(String value)
	{
		String name = this.nameStack.pop();
		TreeNode parent = this.nodeStack.peek();

		parent.setAttribute(name, value);
	}

	public TreeNode getNamedNode(String name)
	{
		if (name != null)
		{
			return this.namedNodes.get(name);
		}

		return null;
	}
}
