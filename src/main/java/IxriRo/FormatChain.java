/*
 * Turns an ordered list of formatting steps into one string. The first step builds the starting
 * value from the primary and secondary items, and each later step rewrites the previous result
 * through apply. In expression mode the first step formats against a data item taken from the
 * context; in template mode it formats a named template. execute walks the same steps in the same
 * order but only prepares them, handing template steps the raw expressions instead of evaluated
 * values. With no steps, format returns an empty string.
 */
package IxriRo;

import java.util.Vector;

class FormatChain {
    static final int MODE_EXPRESSION = 0;
    static final int MODE_TEMPLATE = 1;
    /**
     * Any value other than the two constants leaves the first step unused, so later steps start
     * from an empty string.
     */
    int mode = 0;
    FormatArgument primaryItem;
    FormatArgument secondaryItem;
    Vector steps = new Vector();

    public String format(ExecutionContext context, XmlNode node) throws CodedException {
        String result = "";

        for (int i = 0; i < this.steps.size(); ++i) {
            FormatStep step = (FormatStep) this.steps.elementAt(i);
            if (i == 0) {
                // A missing primary item gives a null input, which the '@' test below guards
                // against, so the step then receives null.
                String input = this.primaryItem == null ? null : this.primaryItem.evaluate(context);
                int contextType;
                FeedItem feed;
                boolean isExpr;
                if (this.mode == MODE_EXPRESSION) {
                    feed = null;
                    contextType = 2;
                    isExpr = false;

                    if (this.secondaryItem == null) {
                        isExpr = true;
                        feed = context.getCurrentItem();
                        // A leading '@' refers to the feeds collection
                        if (input != null && input.length() > 0 && input.charAt(0) == '@') {
                            contextType = 4;
                            feed = context.getSystemItem("_feeds");
                        }
                    } else {
                        // An item name starting with an underscore marks the lookup for expression
                        // handling, as the current item does; a name with no matching item raises
                        // ScriptException.
                        if (this.secondaryItem.evaluate(context).startsWith("_")) {
                            isExpr = true;
                        }

                        feed = context.getItem(this.secondaryItem.evaluate(context));
                        if (feed == null) {
                            throw new ScriptException("rsb:format", "Item " + this.secondaryItem.evaluate(context) + " specified in the formatter, does not exist.", node);
                        }
                    }

                    String text = "";
                    if (contextType == 4) {
                        // For input "@name" the step receives "name" with context type 4 and the
                        // feeds item.
                        text = step.format(context, feed, isExpr, input.substring(1), contextType);
                    } else {
                        text = step.format(context, feed, isExpr, input, contextType);
                    }

                    result = text;
                } else if (this.mode == MODE_TEMPLATE) {
                    String templateName = null;
                    if (this.secondaryItem != null) {
                        templateName = this.secondaryItem.evaluate(context);
                    }

                    result = step.formatTemplate(context, templateName, input);
                }
            } else {
                // Each later step receives the text produced so far.
                result = step.apply(context, result);
            }
        }

        return result;
    }

    public void execute(ExecutionContext context) throws CodedException {
        for (int i = 0; i < this.steps.size(); ++i) {
            FormatStep step = (FormatStep) this.steps.elementAt(i);
            if (i == 0) {
                if (this.mode == MODE_EXPRESSION) {
                    step.prepare(context, "");
                } else if (this.mode == MODE_TEMPLATE) {
                    String templateName = null;
                    if (this.secondaryItem != null) {
                        templateName = this.secondaryItem.getExpression();
                    }

                    step.prepareTemplate(context, templateName, this.primaryItem == null ? null : this.primaryItem.getExpression());
                }
            } else {
                step.prepare(context, "");
            }
        }

    }
}
