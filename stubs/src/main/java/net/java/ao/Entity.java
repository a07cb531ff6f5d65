// Stand-in for the ActiveObjects Entity (integer ID primary key).
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
