/*
 * A plain holder for the text and color strings of a chat component.
 */
package ixririo.plugins.forine.games.ping.status.chat;

public class ChatComp {

    public String text;
    public String color;

}
