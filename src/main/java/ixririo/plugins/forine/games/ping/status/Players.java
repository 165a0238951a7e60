/*
 * Gson-mapped player counts from a status reply; sample stays null when the JSON has no sample
 * key.
 */
package ixririo.plugins.forine.games.ping.status;

import java.util.List;

public class Players {

    public int max;
    public int online;
    public List<Player> sample;

    @Override
    public String toString() {
        return "Players(max=" + this.max + ", online=" + this.online + ", sample=" + this.sample + ")";
    }

}
