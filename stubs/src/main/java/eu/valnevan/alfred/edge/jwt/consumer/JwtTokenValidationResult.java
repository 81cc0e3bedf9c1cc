package eu.valnevan.alfred.edge.jwt.consumer;

/**
 * Stand-in for the edge token library's result of a validated token, which can't be had: it
 * holds the token's user.
 */
public class JwtTokenValidationResult {

    private final String username;

    public JwtTokenValidationResult(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
