/*
 * Tests MessagePart.parseList, which turns an address header value into MessagePart objects that
 * each carry an address and an optional display name, in a strict mode (true) that throws
 * AddressParser.AddressParseException on malformed input and a lax mode (false) that reads it
 * anyway. It also checks the header form built by toString, which quotes or encodes names and
 * folds a list so that it parses back the same.
 */
package mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Address lists with display names: parsing, strict errors, and the header form. */
public class MessagePartTest {
    @Test
    public void parsesNamesQuotesCommentsAndGroups() throws Exception {
        // The input holds a quoted name with a comma, an encoded word followed by a folding CRLF,
        // a group whose member's comment becomes the name, a source route that is dropped, a
        // quoted local part that keeps its quotes, and a bare address. The group name itself
        // yields no entry.
        List<MessagePart> l = MessagePart.parseList("\"Doe, John\" <john@example.com>, =?UTF-8?Q?J=C3=BCrgen?=\r\n <jm@x.de>,"
                + " team: a@x.org (Ann \"A\"), <@relay:b@x.org>;, \"quoted local\"@x.org, plain@x.org", true);
        String[][] want = {{"john@example.com", "Doe, John"}, {"jm@x.de", "Jürgen"}, {"a@x.org", "Ann \"A\""},
                {"b@x.org", null}, {"\"quoted local\"@x.org", null}, {"plain@x.org", null}};
        assertEquals(want.length, l.size());
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i][0], l.get(i).getAddress());
            assertEquals(want[i][1], l.get(i).getName());
        }
        // A group with no members yields an empty list, not null.
        assertEquals(0, MessagePart.parseList("undisclosed-recipients:;", true).size());
    }

    @Test
    public void strictRejectsWhatLaxReadsAnyway() throws Exception {
        // Each input is rejected in strict mode: an unclosed quote, an unclosed angle bracket, an
        // unquoted space in the local part, a stray closing parenthesis, and a group without its
        // terminating semicolon.
        for (String bad : new String[]{"\"Open <a@x>", "Name <a@x", "a b@x", "a@x)", "g: a@x"}) {
            try {
                MessagePart.parseList(bad, true);
                fail(bad);
            } catch (AddressParser.AddressParseException expected) {
            }
        }
        // In lax mode the unclosed angle bracket takes the rest of the input, comma included, as
        // one address; when there are no brackets, the last word is taken as the address.
        List<MessagePart> lax = MessagePart.parseList("Name <a@x, junk b@y", false);
        assertEquals("a@x, junk b@y", lax.get(0).getAddress());
        assertEquals("b@y", MessagePart.parseList("junk b@y", false).get(0).getAddress());
    }

    @Test
    public void headerFormQuotesOrEncodesNamesAndParsesBack() throws Exception {
        List<MessagePart> list = Arrays.asList(new MessagePart("a@x.org", "Last, First"),
                new MessagePart("b@x.org", "Ärger im Büro mit einem sehr langen Namen, der umbrochen wird"),
                new MessagePart("c@x.org", null));
        assertEquals("\"Last, First\" <a@x.org>", list.get(0).toString());
        // The folded list keeps every line within 76 characters and still parses back in strict
        // mode.
        String header = MessagePart.toString(list, 4);
        for (String line : header.split("\r\n")) assertEquals(true, line.length() <= 76);
        List<MessagePart> back = MessagePart.parseList(header, true);
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.get(i).getAddress(), back.get(i).getAddress());
            assertEquals(list.get(i).getName(), back.get(i).getName());
        }
        // Equality here ignores both the display name and the case of the address.
        assertEquals(new MessagePart("A@X.org", "other"), list.get(0));
        // A missing name stays null after the round trip rather than becoming an empty string.
        assertNull(back.get(2).getName());
    }
}
