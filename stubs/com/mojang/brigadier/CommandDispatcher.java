// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs typed commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Unlike Brigadier, which merges a registered literal into its root node and returns that
     * node, this stub returns nothing and keeps each builder as its own root, so two registrations
     * of one literal stay apart and are tried in the order they were added.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Walks literals and arguments along the input, checks each node's requirement and runs the command reached. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(roots, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(List<? extends ArgumentBuilder<S, ?>> nodes, StringReader reader, S source,
                            Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.getRequirement().test(source)) {
                continue;
            }
            reader.setCursor(start);
            try {
                if (!node.parse(reader, arguments)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument at position " + reader.getCursor());
                }
                if (!reader.canRead()) {
                    if (node.getCommand() == null) {
                        throw new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor());
                    }
                    return node.getCommand();
                }
                reader.skip();
                return find(node.getArguments(), reader, source, arguments);
            } catch (CommandSyntaxException ex) {
                error = error == null ? ex : error;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at position " + start);
    }
}
