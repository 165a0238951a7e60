package ixririo.plugins.forine.games.api.servers;

import lombok.Getter;

import ixririo.plugins.forine.games.api.modes.GameMode;

/**
 * A server that belongs to a game mode.
 */
@Getter
public abstract class GameServer extends ForineServer {
    protected final GameMode mode;

    public GameServer(String id, GameMode mode, String name) {
        super(id, name);

        this.mode = mode;
    }
}
