/*
 * Turns an XML node into the query processor for its keyword. It checks the KEYWORDS set of each
 * node class in a fixed order and builds the first match. An option keyword whose attributes
 * include an "op..." name becomes an upsert insert instead. Names found only in the keyword
 * catalog get a generic processor. The processor is stored on the node, and a parent whose
 * processor is a KeywordCallback is told that the child was parsed.
 */
package IxriRo;

import java.util.Enumeration;

public class KeywordParser {
	public static QueryProcessor parseKeyword(XmlNode node) throws KeywordParseException {
		QueryProcessor keyproc = null;
		// The dispatch below uses getName(), while validation and the final error message use
		// getKeyword().
		String keyword = node.getName();

		// A node that already has a processor gives null, not its existing processor, so each node
		// is dispatched at most once.
		if (node.processor != null)
			return null;

		if (NameValidator.isValid(node.getKeyword()))
		{
			// The first set that contains the keyword wins, so a keyword listed in two sets goes
			// to the earlier class.
			if (CreateNode.KEYWORDS.contains(keyword))
				keyproc = new CreateNode(node);
			else if (XmlValueNode.KEYWORDS.contains(keyword))
				keyproc = new XmlValueNode(node);
			else if (DropNode.KEYWORDS.contains(keyword))
				keyproc = new DropNode(node);
			else if (AlterNode.KEYWORDS.contains(keyword))
				keyproc = new AlterNode(node);
			else if (InsertNode.KEYWORDS.contains(keyword))
				keyproc = new InsertNode(node);
			else if (UpdateNode.KEYWORDS.contains(keyword))
				keyproc = new UpdateNode(node);
			else if (DeleteNode.KEYWORDS.contains(keyword))
				keyproc = new DeleteNode(node);
			else if (MergeNode.KEYWORDS.contains(keyword))
				keyproc = new MergeNode(node);
			else if (SelectNode.KEYWORDS.contains(keyword))
				keyproc = new SelectNode(node);
			else if (WithNode.KEYWORDS.contains(keyword))
				keyproc = new WithNode(node);
			else if (ValuesNode.KEYWORDS.contains(keyword))
				keyproc = new ValuesNode(node);
			else if (TruncateNode.KEYWORDS.contains(keyword))
				keyproc = new TruncateNode(node);
			else if (GrantNode.KEYWORDS.contains(keyword))
				keyproc = new GrantNode(node);
			else if (RevokeNode.KEYWORDS.contains(keyword))
				keyproc = new RevokeNode(node);
			else if (ExplainNode.KEYWORDS.contains(keyword))
				keyproc = new ExplainNode(node);
			else if (DeclareNode.KEYWORDS.contains(keyword))
				keyproc = new DeclareNode(node);
			else if (SetNode.KEYWORDS.contains(keyword))
				keyproc = new SetNode(node);
			else if (ShowNode.KEYWORDS.contains(keyword))
				keyproc = new ShowNode(node);
			else if (UseNode.KEYWORDS.contains(keyword))
				keyproc = new UseNode(node);
			else if (CallNode.KEYWORDS.contains(keyword))
				keyproc = new CallNode(node);
			else if (ExecNode.KEYWORDS.contains(keyword))
				keyproc = new ExecNode(node);
			else if (DescribeNode.KEYWORDS.contains(keyword))
				keyproc = new DescribeNode(node);
			else if (PrepareNode.KEYWORDS.contains(keyword))
				keyproc = new PrepareNode(node);
			else if (ReturnNode.KEYWORDS.contains(keyword))
				keyproc = new ReturnNode(node);
			else if (IfNode.KEYWORDS.contains(keyword))
				keyproc = new IfNode(node);
			else if (CursorNode.KEYWORDS.contains(keyword))
				keyproc = new CursorNode(node);
			else if (LoopNode.KEYWORDS.contains(keyword))
				keyproc = new LoopNode(node);
			else if (BeginNode.KEYWORDS.contains(keyword))
				keyproc = new BeginNode(node);
			else if (CommitNode.KEYWORDS.contains(keyword))
				keyproc = new CommitNode(node);
			else if (RollbackNode.KEYWORDS.contains(keyword))
				keyproc = new RollbackNode(node);
			else if (OptionNode.KEYWORDS.contains(keyword))
			{
				// Attribute names are matched without regard to case. For example, "OpType" makes
				// the node an upsert insert, while a node without any "op" attribute stays an
				// option node.
				boolean hasOp = false;
				for (Enumeration it = node.attributes.elements(); it.hasMoreElements();)
				{
					XmlAttribute attrib = (XmlAttribute) it.nextElement();
					if (attrib.getName().toLowerCase().startsWith("op"))
					{
						hasOp = true;
						break;
					}
				}

				if (hasOp)
				{
					InsertNode insert = new InsertNode(node);
					insert.setUpsert(true);
					keyproc = insert;
				}
				else
					keyproc = new OptionNode(node);
			}
			else if (FetchNode.KEYWORDS.contains(keyword))
				keyproc = new FetchNode(node);
			else if (TableNode.KEYWORDS.contains(keyword))
				keyproc = new TableNode(node);
			else if (IndexNode.KEYWORDS.contains(keyword))
				keyproc = new IndexNode(node);
			else if (XmlContainerNode.KEYWORDS.contains(keyword))
				keyproc = new XmlContainerNode(node);
			else if (TransactionNode.KEYWORDS.contains(keyword))
				keyproc = new TransactionNode(node);
			else if (ReindexNode.KEYWORDS.contains(keyword))
				keyproc = new ReindexNode(node);
			else if (KeywordCatalog.getKeywords().containsKey(keyword))
				keyproc = new GenericNode(node);
			else
				throw new KeywordParseException("rsb:parse", "Could not recognize the keyword '" + keyword + "'. Please verify the keyword name.", node);

			// The processor is stored before the parent callback runs, so the parent sees the
			// child as already parsed.
			node.processor = keyproc;

			if (node.getParent() != null && node.getParent().processor instanceof KeywordCallback)
				((KeywordCallback) node.getParent().processor).onParsed(node);
		}
		else
			throw new KeywordParseException("rsb:parse", "Could not recognize the keyword '" + node.getKeyword() + "'. Please verify the keyword name.", node);

		return keyproc;
	}
}
