/*
 * Immutable pair of name and pattern; isWildcard is true only when the name is exactly "*".
 */
package IxriRo;

final class WildcardPattern {

    public final String name;
    public final String pattern;
    
    public WildcardPattern(String name, String pattern) {
        this.name = name;
        this.pattern = pattern;
    }
    
    public boolean isWildcard() {
        return "*".equals(name);
    }

}
