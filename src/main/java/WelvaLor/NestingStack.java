/*
 * Tracks nested parse levels. push opens a frame, pop closes the top one, and increment,
 * currentCount, currentState and setState act on the top frame. When no frame is open, state reads
 * and writes go to defaultState instead.
 */
package WelvaLor;

import java.util.Vector;

// Stack of nesting frames; each frame keeps an item count and a state.
// When the last frame is popped, the default state becomes 4.
class NestingStack
{
    private Vector levels = new Vector();
    private ParseFrame currentLevel = null;
    private int defaultState = 0;

    public void push(int stackType)
    {
        // Any other stack type is ignored without an error.
        if (stackType == 0 || stackType == 1)
        {
            levels.add(new ParseFrame(stackType));
            currentLevel = (ParseFrame) levels.get(levels.size() - 1);
        }
    }

    public void pop()
    {
        // Popping with no open frame does nothing.
        if (levels.size() > 0)
        {
            levels.removeElementAt(levels.size() - 1);
            currentLevel = (levels.size() > 0 ? (ParseFrame) levels.get(levels.size() - 1) : null);

            if (currentLevel == null)
            {
                defaultState = 4;
            }
        }
    }

    public void increment()
    {
        // This needs an open frame: with none, currentLevel is null and the call throws
        // NullPointerException, and currentCount behaves the same way.
        currentLevel.count++;
    }

    public int currentCount()
    {
        return currentLevel.count;
    }

    public int depth()
    {
        return levels.size();
    }

    public boolean hasCurrent()
    {
        return (currentLevel != null);
    }

    public boolean isEmpty()
    {
        // After the last frame is popped, defaultState is 4, so this returns false until reset or
        // setState(0) runs with no frame open.
        return (currentLevel == null && levels.size() == 0 && defaultState == 0);
    }

    public void reset()
    {
        levels.clear();
        currentLevel = null;
        defaultState = 0;
    }

    public int currentState()
    {
        if (currentLevel == null)
        {
            return defaultState;
        }
        else
        {
            return currentLevel.state;
        }
    }

    public void setState(int state)
    {
        if (currentLevel != null)
        {
            currentLevel.state = state;
        }
        else
        {
            this.defaultState = state;
        }
    }
}
