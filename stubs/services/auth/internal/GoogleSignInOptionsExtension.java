// Stand-in for the sign-in library's options extension type (the game adds none).
package auth.internal;

public interface GoogleSignInOptionsExtension {
}
