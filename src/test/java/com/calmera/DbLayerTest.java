/*
 * Checks, under Robolectric, that ValidateUtils reads the user id and ticket back from the stored
 * user row, and that the word-book join returns only words flagged for one user. It starts from an
 * empty database and saves one user through DbUtils. It then saves three words, each with a
 * manager row, and runs the same SQL the review screen uses.
 */
package com.calmera;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bribera.domain.CalmeraUserInfo;
import com.bribera.domain.CalmeraWord;
import com.bribera.domain.CalmeraWordManager;
import com.bribera.util.ValidateUtils;
import com.lidroid.xutils.DbUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ValidateUtils over the database layer, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class DbLayerTest {

	@Test
	public void storedUserAndWordBookJoin() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// This assertion holds only while no user row exists: the getter then yields an empty
		// string, not null.
		assertEquals("", ValidateUtils.getUserid(context));
		DbUtils db = DbUtils.create(context);
		CalmeraUserInfo user = new CalmeraUserInfo();
		user.setUserid("7");
		user.setTicket("t7");
		db.saveBindingId(user);
		assertEquals("7", ValidateUtils.getUserid(context));
		assertEquals("t7", ValidateUtils.getTicket(context));

		for (String name : new String[] { "apple", "book", "cat" }) {
			CalmeraWord word = new CalmeraWord();
			word.setWordname(name);
			word.setMeaning("n. " + name);
			db.saveBindingId(word);
			CalmeraWordManager manager = new CalmeraWordManager();
			manager.setWordname(name);
			// Of the three words only apple can match: book is unflagged ("0") and cat belongs to
			// user 8, so the query must return exactly one row.
			manager.setUserid(name.equals("cat") ? "8" : "7");
			manager.setIsAddToNewWordsBood(name.equals("book") ? "0" : "1");
			db.saveBindingId(manager);
		}
		// the word book query of WordsReviewAcitivity: flagged words of this user only
		List<CalmeraWord> words = ValidateUtils.getWordListBySql(db,
				"SELECT * FROM com_bribera_domain_CalmeraWord as w left join "
						+ "com_bribera_domain_CalmeraWordManager as m on w.wordname = m.wordname where"
						+ " m.isAddToNewWordsBood = '1' and m.userid = 7");
		assertEquals(1, words.size());
		assertEquals("apple", words.get(0).getWordname());
		assertEquals("n. apple", words.get(0).getMeaning());
	}
}
