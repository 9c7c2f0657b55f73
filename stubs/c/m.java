// Stand-in for a shrunk okio class whose presence marks the okio library as available.
package c;

public final class m {
    private m() {
    }
}
