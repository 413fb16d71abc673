// Stand-in for the server's TextDisplay: a display that shows one line of text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Color;

public class TextDisplay extends Display {

    public void text(Component text) { props.put("text", PlainTextComponentSerializer.plainText().serialize(text)); }
    public void setSeeThrough(boolean seeThrough) { props.put("seeThrough", seeThrough); }
    public void setBackgroundColor(Color color) { props.put("background", color); }
}
