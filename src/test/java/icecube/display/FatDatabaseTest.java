/*
 * Inserts two rows into the domtune table of the "fat" database, checks the IDs, nicknames,
 * positions and explanation that DOMNames reads back for them, and then deletes the rows; it needs
 * that database to be reachable through BasicDB.
 */
package icecube.display;

import static org.junit.jupiter.api.Assertions.*;

import icecube.daq.db.domprodtest.BasicDB;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

class FatDatabaseTest {

    @Test
    void namesComeFromTheDomtuneTable() throws Exception {
        // The second MBID has leading zeros and a null explanation, so the lookups by 0xbeefL
        // check that the hex column and the numeric key match.
        String[][] rows = {
            {"a1b2c3d4e5f6", "TP5P0001", "Kestrel", "21-30", "a bird"},
            {"00000000beef", "UP4P0002", "Mole", "22-31", null},
        };
        try (Connection con = new BasicDB("fat").getConnection()) {
            try (PreparedStatement insert = con.prepareStatement(
                "replace into domtune (mbid,thedomid,thename,location,explanation) values (?,?,?,?,?)")) {
                for (String[] row : rows) {
                    for (int i = 0; i < 5; i++) insert.setString(i + 1, row[i]);
                    insert.executeUpdate();
                }
            }
            try {
                DOMNames names = DOMNames.readFromStandardLocations(null);
                assertEquals("TP5P0001", names.domID(0xa1b2c3d4e5f6L));
                assertEquals("Kestrel", names.nickname(0xa1b2c3d4e5f6L));
                assertEquals("21-30", names.position(0xa1b2c3d4e5f6L));
                // The explanation is looked up by nickname, while the other lookups use the MBID.
                assertEquals("a bird", names.explanation("Kestrel"));
                assertEquals("UP4P0002", names.domID(0xbeefL));
                assertEquals("Mole", names.nickname(0xbeefL));
                assertEquals("22-31", names.position(0xbeefL));
            } finally {
                // The rows are deleted in finally so that a failed assertion does not leave them
                // in the shared table.
                try (PreparedStatement delete = con.prepareStatement("delete from domtune where mbid=?")) {
                    for (String[] row : rows) {
                        delete.setString(1, row[0]);
                        delete.executeUpdate();
                    }
                }
            }
        }
    }
}
