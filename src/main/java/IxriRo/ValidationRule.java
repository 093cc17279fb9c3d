/*
 * A rule over a list of element names checked against a FeatureSupport, where the mode selects one
 * of seven checks: at most one present (1), all or none (2), at least one (3), at most one (4),
 * first then all the others (5), first then at least one other (6), and first then none of the
 * others (7). Failures go to ParserConfig.reportError with a code from 40 to 46 and a message
 * naming elements. toRelVal serializes the mode and the comma-joined names.
 */
package IxriRo;

import java.util.Vector;

public class ValidationRule extends FeatureBase {
	/**
	 * Set to 2 by the constructor; any value outside 1 to 7 makes validate do nothing.
	 */
	private int mode;
	/**
	 * Names are kept in insertion order with duplicates allowed; order matters, because modes 5 to
	 * 7 treat the first name as the trigger.
	 */
	private Vector elements = new Vector();
	
	public ValidationRule() {
		mode = 2;
	}

	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public String getFirstElement()
	{
		// Throws ArrayIndexOutOfBoundsException when no element has been added, which modes 5, 6
		// and 7 hit.
		return (String) elements.get(0);
	}
	
	public void addElement(String s)
	{
		// Strings that TextUtil.isEmpty rejects are skipped and never stored.
		if(TextUtil.isEmpty(s) == false)
		{
			elements.add(s);
		}
	}
	
	public void validate(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		// Without a config there is nowhere to report, so validation is skipped entirely.
		if(parserConfig == null)
		{
			return;
		}
		
		switch(mode)
		{
			case 1:
				this.validateExclusion(fs, pos, element, expectedPos, expectedLength, foundLength, parserConfig);
				break;
			case 2:
				this.validatePaired(fs, pos, element, expectedPos, expectedLength, foundLength, parserConfig);
				break;
			case 3:
				this.validateRequired(fs, pos, element, expectedPos, expectedLength, foundLength, parserConfig);
				break;
			case 4:
				this.validateOneOrNone(fs, pos, element, expectedPos, expectedLength, foundLength, parserConfig);
				break;
			case 5:
				this.validateConditional(fs, pos, element, expectedPos, expectedLength, foundLength, parserConfig);
				break;
			case 6:
				this.validateListConditional(fs, pos, element, expectedPos, expectedLength, foundLength, parserConfig);
				break;
			case 7:
				this.validateFirstThenNone(fs, pos, element, expectedPos, expectedLength, foundLength, parserConfig);
				break;
		}
	}
	
	public SchemaNodeElement toRelVal()
	{
		Vector list = new Vector();
		list.add(SchemaNodeFactory.createIntNode("valType", this.getMode()));
		// For example, elements A, B and C give "A,B,C" with no spaces, unlike the error messages.
		String subjects = "";
		for(int i=0;i<this.elements.size();i++)
		{
			subjects += (String) this.elements.get(i);
			if(i < this.elements.size()-1)
			{
				subjects += ",";
			}
		}
		list.add(SchemaNodeFactory.createStringNode("subjects", subjects));
		return SchemaNodeFactory.createListNode("relVal", list, "");
	}
	
	private void validateOneOrNone(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		Vector temp = new Vector();
		for(int i=0;i<this.elements.size();i++)
		{
			String name = (String) this.elements.get(i);
			if(this.isPresent(fs, name))
			{
				temp.add(name);
			}
		}
		
		// Reports only when two or more names are present, listing each present one; for example,
		// A and C present gives "A, C".
		if(temp.size() > 1)
		{
			String stri = "One or None validation failed. Only one of the elements can be present or none should be present, but the following elements are present: ";
			for(int i=0;i<temp.size();i++)
			{
				if(i>0)
				{
					stri += ", ";
				}
				stri += (String)temp.get(i);
			}
			parserConfig.reportError(46, stri, pos, element, "000", "8", "I12", expectedPos, expectedLength, foundLength);
		}
	}
	
	private void validateFirstThenNone(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		// Nothing is checked unless the first element is present; the scan then starts at index 1.
		if(!this.isPresent(fs, this.getFirstElement()))
		{
			return;
		}
		
		String temp = "";
		for(int i=1;i<this.elements.size();i++)
		{
			String name = (String) this.elements.get(i);
			if(this.isPresent(fs, name))
			{
				if(temp.length()>0)
				{
					temp += ", ";
				}
				temp += name;
			}
		}
		
		if(temp.length() > 0)
		{
			String stri = "First, then None validation failed. Since element " + this.getFirstElement() + " is present, none of these elements can be present: " + temp;
			parserConfig.reportError(45, stri, pos, element, "000", "8", "I12", expectedPos, expectedLength, foundLength);
		}
	}
	
	private void validatePaired(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		boolean containsAll = true;
		boolean containsAny = false;
		String temp = "";
		for(int i=0;i<this.elements.size();i++)
		{
			String name = (String) this.elements.get(i);
			if(this.isPresent(fs, name))
			{
				containsAny = true;
			}
			else
			{
				containsAll = false;
				if(temp.length()>0)
				{
					temp += ", ";
				}
				temp += name;
			}
		}
		
		// Passes when all or none are present; for example, A present with B and C absent lists
		// "B, C". With no elements, containsAll stays true and nothing is reported.
		if(containsAny && !containsAll)
		{
			parserConfig.reportError(40, "Paired rule validation failed. The following elements are missing from this container: " + temp, pos, element, "000", "8", "1", expectedPos, expectedLength, foundLength);
		}
	}
	
	private void validateRequired(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		boolean contains = false;
		String allTemp = "";
		
		// The loop stops at the first present element, so allTemp is complete only on failure,
		// which is the only time it is used.
		for(int i=0;i<this.elements.size();i++)
		{
			String name = (String) this.elements.get(i);
			allTemp += name;
			if(i<this.elements.size()-1)
			{
				allTemp += ", ";
			}
			if(this.isPresent(fs, name))
			{
				contains = true;
				break;
			}
		}
		
		// An empty element list also fails, with an empty name list.
		if(!contains)
		{
			parserConfig.reportError(41, "Required rule validation failed. At least one of the following elements must be present in this container: " + allTemp, pos, element, "000", "8", "I9", expectedPos, expectedLength, foundLength);
		}
	}
	
	private void validateExclusion(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		boolean found1 = false;
		boolean tooMany = false;
		String allTemp = "";
		
		for(int i=0;i<this.elements.size();i++)
		{
			String name = (String) this.elements.get(i);
			allTemp += name;
			if(i<this.elements.size()-1)
			{
				allTemp += ", ";
			}
			if(this.isPresent(fs, name))
			{
				// The second present name ends the scan and marks the rule as broken.
				if(found1)
				{
					tooMany = true;
					break;
				}
				found1 = true;
			}
		}
		
		if(tooMany)
		{
			parserConfig.reportError(42, "Exclusion rule validation failed. Only one of the of the following elements can be present in this container: " + allTemp, pos, element, "000", "8", "I12", expectedPos, expectedLength, foundLength);
		}
	}
	
	private void validateConditional(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		if(!this.isPresent(fs, this.getFirstElement()))
		{
			return;
		}
		
		String temp = "";
		// Every element after the first must be present, and each missing one is listed.
		for(int i=1;i<this.elements.size();i++)
		{
			String name = (String) this.elements.get(i);
			if(this.isPresent(fs, name) == false)
			{
				if(temp.length()>0)
				{
					temp += ", ";
				}
				temp += name;
			}
		}
		
		if(temp.length() > 0)
		{
			String stri = "Conditional rule validation failed. " + this.getFirstElement();
			parserConfig.reportError(43, stri + " is present, but the following elements are missing from this container: " + temp, pos, element, "000", "8", "I12", expectedPos, expectedLength, foundLength);
		}
	}
	
	private void validateListConditional(FeatureSupport fs, int pos, String element, int expectedPos, int expectedLength, int foundLength, ParserConfig parserConfig)
	{
		if(!this.isPresent(fs, this.getFirstElement()))
		{
			return;
		}
		
		int found = 0;
		String temp = "";
		for(int i=1;i<this.elements.size();i++)
		{
			String name = (String) this.elements.get(i);
			if(this.isPresent(fs, name))
			{
				found += 1;
			}
			else
			{
				temp += name;
				if(i<this.elements.size()-1)
				{
					temp += ", ";
				}
			}
		}
		
		// Fails only when none of the others is present; if the first element is alone in the
		// list, found stays 0 and this reports whenever it is present.
		if(found < 1)
		{
			String stri = "List Conditional rule validation failed. " + this.getFirstElement();
			parserConfig.reportError(44, stri + " is present, but none of the following elements could be found in this container: " + temp, pos, element, "000", "8", "I12", expectedPos, expectedLength, foundLength);
		}
	}
	
	private boolean isPresent(FeatureSupport fs, String s)
	{
		return fs.contains(s);
	}
}
