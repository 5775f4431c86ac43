import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Handles high scores kept in a record store.
 * The format of each record is a 4-byte integer (score) followed by a UTF
 * string (name). They are sorted from high score to low score.
 * A new, empty record store is filled with a default high scores table.
 */
public final class HighScores implements RecordComparator {
	/** The record store instance to hold data. */
	private RecordStore store = null;

	/**
	 * Constructor. Creates a record store with the given name if one doesn't
	 * already exist, and fills it with 10 default high scores.
	 *
	 * @param name record store name to use
	 */
	public HighScores(String name) {
		try {
			// If opening fails, the exception is only printed and store stays null; addScore then
			// stores nothing, getRank gives -1 and loadScores false.
			store = RecordStore.openRecordStore(name, true);

			if (store.getNumRecords() == 0) {
				//Create an array of high score names
				String[] highScores = new String[] {
					StringTable.strings[27],
					StringTable.strings[28],
					StringTable.strings[29],
					StringTable.strings[30],
					StringTable.strings[31],
					StringTable.strings[32],
					StringTable.strings[33],
					StringTable.strings[34],
					StringTable.strings[35],
					StringTable.strings[36]
				};

				//Add 10 default high scores
				for (int i = 0; i < highScores.length; i++) {
					// The defaults run 10000, 9000 and so on down to 1000, which is ten records,
					// so the pruning in addScore deletes none. Names come from StringTable.strings
					// entries 27 to 36 as they stand at construction.
					addScore(10000 - (i * 1000), highScores[i]);
				}
			}
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
	}

	//
	//  RecordComparator implementation
	//

	/**
	 * Compare two high scores records. Higher scores go to the top. Names
	 * are not compared.
	 *
	 * @param b1 first byte array to compare
	 * @param b2 second byte array to compare
	 * @return comparison result, as defined by the RecordComparator interface
	 */
	public final int compare(byte[] b1, byte[] b2) {
		ByteArrayInputStream bais1 = new ByteArrayInputStream(b1);
		DataInputStream dis1 = new DataInputStream(bais1);
		ByteArrayInputStream bais2 = new ByteArrayInputStream(b2);
		DataInputStream dis2 = new DataInputStream(bais2);
		// If a read fails, the unread score stays 0 and the record compares as a score of 0.
		int score1 = 0;
		int score2 = 0;

		try {
			score1 = dis1.readInt();
			score2 = dis2.readInt();
		} catch (EOFException eofe) {
			System.out.println(eofe);
			eofe.printStackTrace();
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}

		// These are reversed from the standard contract because
		// the higher scores are to be placed first.
		if (score1 < score2) {
			return RecordComparator.FOLLOWS;
		} else if (score1 > score2) {
			return RecordComparator.PRECEDES;
		} else {
			return RecordComparator.EQUIVALENT;
		}
	}

	//
	//  Helper methods
	//

	/**
	 * Add a score and name to the high scores record store. If there are more
	 * than 10 records, prune out those beyond the top 10.
	 *
	 * @param score int score to add to store
	 * @param name String name to add to store
	 */
	public final void addScore(int score, String name) {
		if (store == null) {
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(score);
			dos.writeUTF(name);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		byte[] record = baos.toByteArray();

		try {
			store.addRecord(record, 0, record.length);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}

		//Prune the high score list so the RecordStore does not keep growing
		try {
			if (store.getNumRecords() > 10) {
				// The enumeration is sorted by this comparator with the highest score first, so
				// every record after the tenth is among the lowest. compare does not order equal
				// scores, so which tied entry survives at tenth place is up to the enumeration.
				RecordEnumeration re = store.enumerateRecords(null, this, true);
				int i = 0;

				// Go through the store in sort order. Once there are more than
				// 10 entries, kill all records other than the first 10.
				try {
					// nextRecordId throws InvalidRecordIDException once the enumeration is
					// exhausted, and that exception is the only loop exit.
					while (true) {
						int nextRecordID = re.nextRecordId();
						i++;
						if (i > 10) {
							store.deleteRecord(nextRecordID);
						}
					}
				} catch (InvalidRecordIDException ex) {
					re.destroy();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieve the high score rank, given the score value. The rank starts at 1
	 * and is the position of the first stored score that the given score beats.
	 * If the score beats no stored score, -1 is returned.
	 *
	 * @param score score to check on
	 * @return score rank
	 */
	public final int getRank(int score) {
		try {
			RecordEnumeration re = store.enumerateRecords(null, this, true);
			int rank = 0;

			while (true) {
				rank++;

				try {
					int nextRecordID = re.nextRecordId();
					byte[] b;
					try {
						b = store.getRecord(nextRecordID);
					} catch (Exception e) {
						e.printStackTrace();
						re.destroy();
						return -1;
					}

					ByteArrayInputStream bais = new ByteArrayInputStream(b);
					DataInputStream dis = new DataInputStream(bais);
					try {
						int currentScore = dis.readInt();
						String currentName = dis.readUTF();

						// The score must be strictly greater, so a tie does not earn the rank.
						// With the default table, both 9500 and 10000 give rank 2, and 500 gives
						// -1.
						if (score > currentScore) {
							re.destroy();
							return rank;
						}
					} catch (EOFException eofe) {
						eofe.printStackTrace();
					}
				} catch (InvalidRecordIDException irie) {
					re.destroy();
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Load the list of scores and names. Records beyond the number that fit
	 * into the given arrays are deleted.
	 *
	 * @param names list of String names from the high scores record store
	 * @param scores list of int scores from the high scores record store
	 * @return whether or not there were any scores to load
	 */
	public final boolean loadScores(String[] names, int[] scores) {
		int numRecords = 0;

		try {
			numRecords = store.getNumRecords();
		} catch(Exception e) {
			e.printStackTrace();
		}

		if (numRecords == 0) {
			return false;
		}

		// Reads at most the smallest of numRecords, names.length and scores.length. For example,
		// 10 records with arrays of 5 keep the top 5 and delete the other 5 from the store.
		int numNewRecs = (numRecords < names.length) ? numRecords : names.length;

		if (numNewRecs > scores.length) {
			numNewRecs = scores.length;
		}

		try {
			RecordEnumeration re = store.enumerateRecords(null, this, true);

			int i = 0;

			while (true) {
				try {
					int nextRecordID = re.nextRecordId();

					if (i >= numNewRecs) {
						store.deleteRecord(nextRecordID);
					} else {
						try {
							byte[] b = store.getRecord(nextRecordID);

							ByteArrayInputStream bais = new ByteArrayInputStream(b);
							DataInputStream dis = new DataInputStream(bais);

							// A truncated record leaves names[i] and scores[i] untouched but still
							// uses up slot i.
							try {
								int s = dis.readInt();
								String name = dis.readUTF();
								names[i] = name;
								scores[i] = s;
							} catch (EOFException eofe) {
								eofe.printStackTrace();
							}
						} catch(Exception e) {
							e.printStackTrace();
							re.destroy();
							return false;
						}

						i++;
					}
				} catch (InvalidRecordIDException irie) {
					break;
				}
			}
			re.destroy();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// This also returns true when the enumeration fails partway. Only an empty or unreadable
		// store or a failed getRecord gives false.
		return true;
	}
}
