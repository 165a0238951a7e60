/*
 * A Gson-mapped entry from a status reply's player sample, holding a name and an id.
 */
package ixririo.plugins.forine.games.ping.status;

public class Player {

    public String name;
    public String id;

    @Override
    public String toString() {
        return "Player(name=" + this.name + ", id=" + this.id + ")";
    }

}
