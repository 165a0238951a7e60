/*
 * The Gson-mapped version block of a status reply; both the version name and the protocol are kept
 * as strings.
 */
package ixririo.plugins.forine.games.ping.status;

public class Version {

    public String name;
    public String protocol;

    @Override
    public String toString() {
        return "Version(name=" + this.name + ", protocol=" + this.protocol + ")";
    }

}
