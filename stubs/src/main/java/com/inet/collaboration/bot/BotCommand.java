/*
 * Stand-in for the host framework's BotCommand: registered in the ServerPluginManager, it is a
 * command of the collaboration bot; a chat message that starts with its name runs it, and the bot
 * answers with its result.
 */
package com.inet.collaboration.bot;

/**
 * A command of the collaboration bot.
 */
public interface BotCommand {

    /**
     * @return the name that starts the command in a chat message
     */
    String getName();

    /**
     * @return what the command does, in the language of the current request
     */
    String getDescription();

    /**
     * Runs the command for the current user.
     * @param arguments the text of the message after the command name
     * @return the answer of the bot
     */
    String execute( String arguments );
}
