// Stand-in for the ActiveObjects RawEntity: only the members the add-on calls.
package net.java.ao;

public interface RawEntity<T> {
    void save();
}
