/*
 * Parses a run of child elements, each made by the subclass through createElement. It stops when
 * the children have used up the sequence's declared length or, for indefinite length, when an end
 * marker of two zero bytes follows. Parsing can stop in the middle of an element and resume on a
 * later call.
 */
package IxriRo;

import java.util.Vector;

abstract class ElementSequence extends Element
{
	private int consumed = 0;
	Vector elements = new Vector();

    public ElementSequence()
    {
        tag = 49;
    }

	public void add(Element e)
    {
        elements.add(e);
    }
	
    public int size()
    {
        return elements.size();
    }
    
    public Element get(int i)
	{
		return (Element)elements.get(i);
	}

    @Override
    protected int decode(byte[] buffer, int index)
    {
        while (!done)
        {
            Element element;
            int s = elements.size();
            // A last element left unfinished by an earlier call is continued rather than replaced.
            if (s > 0 && !get(s - 1).done)
            {
				element = this.get(s - 1);
            }
            else
            {
                element = createElement();
                elements.add(element);
            }
            element.setRequired(false);
            index = element.parse(buffer, index);
            if (!element.done)
                return index;
            element.reset();
            // Adds each child's header and body size to consumed; for example, a sequence of
            // length 10 holding children of 2 + 3 bytes each is done after two children.
            index = this.advance(element.headerLength + element.length, buffer, index);
        }
        return index;
    }

    protected abstract Element createElement();

    protected int advance(int length, byte[] buffer, int index)
    {
    	consumed += length;
    	if (indefinite)
        {
            // Indefinite length ends with two zero bytes
            if (buffer.length > index + 1 && byteAt(buffer, index) == 0 && byteAt(buffer, index + 1) == 0)
            {
                done = true;
                index += 2;
            }
        }
        else if (consumed >= this.length)
            done = true;
        return index;
    }
}
