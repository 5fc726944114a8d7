/*
 * Fills each {} of a command, in order, with one value each, and refuses the whole line when the
 * number of holes and values differ or a value is not one plain word. fill counts the holes first,
 * then walks the command with indexOf, copying the text between holes and inserting each checked
 * value. shown only shapes a refused value for the message. As built here, a Filled carries either
 * the line or the reason.
 */
package app.velnefen.nodes.mc;

import java.util.List;
import java.util.regex.Pattern;

/** Fills the {} holes of a server command so values become arguments and never commands. */
public final class CommandTemplate {
  /**
   * From 1 to 64 characters, so an empty value fails and a null value, turned into "", is refused.
   */
  private static final Pattern WORD = Pattern.compile("[A-Za-z0-9_.+:-]{1,64}");

  private CommandTemplate() {}

  /** The filled line, or a plain reason why it could not be filled and must not run. */
  public record Filled(String line, String problem) {
    public boolean ok() {
      return problem == null;
    }
  }

  public static Filled fill(String command, List<String> values) {
    // With no values nothing is filled: the command comes back as given, even if it contains {}.
    if (values == null || values.isEmpty()) return new Filled(command, null);
    int holes = holes(command);
    if (holes != values.size()) {
      return new Filled(
          null,
          "the command has "
              + holes
              + " {} and "
              + values.size()
              + (values.size() == 1 ? " value" : " values")
              + ": put one {} where each value goes");
    }
    StringBuilder line = new StringBuilder(command.length() + 16 * values.size());
    int from = 0;
    for (int i = 0; i < values.size(); i++) {
      String value = values.get(i) == null ? "" : values.get(i);
      if (!WORD.matcher(value).matches()) {
        return new Filled(
            null,
            "value "
                + (i + 1)
                + ", \""
                + shown(value)
                + "\", is not one plain word (letters, digits and _ - . + : only), so the command was not run");
      }
      // The hole count matched values.size() above, so the next {} is always found here.
      int hole = command.indexOf("{}", from);
      line.append(command, from, hole).append(value);
      from = hole + 2;
    }
    line.append(command, from, command.length());
    return new Filled(line.toString(), null);
  }

  private static int holes(String command) {
    int count = 0;
    // The search resumes two past each match: "{}{}" counts 2 and "{{}}" counts 1.
    for (int at = command.indexOf("{}"); at >= 0; at = command.indexOf("{}", at + 2)) count++;
    return count;
  }

  private static String shown(String value) {
    // Control characters and § become '?', and anything past 40 characters is cut and ends in
    // "...".
    String clean = value.replaceAll("[\\p{Cntrl}§]", "?");
    return clean.length() > 40 ? clean.substring(0, 40) + "..." : clean;
  }
}
