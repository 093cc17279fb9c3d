/*
 * Holds a token with its status, scope, active flag and issue time, and works out how many seconds
 * of validity remain.
 */
package IxriRo;

public class AuthToken extends AbstractSpec {
    private int status;
    private String scope;
    private long issuedAt;
    private boolean active;
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setIssuedAt(long issuedAt) {
        this.issuedAt = issuedAt;
    }

    /**
     * issuedAt is compared with the clock in whole seconds, giving a fixed 600-second lifetime;
     * issued at 1000 with the clock at 1300 leaves 300, and the result goes negative once the
     * token has expired.
     */
    public int getRemainingSeconds() {
        return (int) (this.issuedAt + 600L - System.currentTimeMillis() / 1000L);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
