package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * UAF Policy {accepted, disallowed}. Each row of accepted is a set of criteria that must all be met,
 * each by its own authenticator.
 */
public class Policy {
	private MatchCriteria[][] accepted;
	private MatchCriteria[] disallowed;

	public MatchCriteria[][] getAccepted() {
		return accepted;
	}

	public MatchCriteria[] getDisallowed() {
		return disallowed;
	}

	// accepted 에 나오는 모든 AAID
	public List<String> getAAIDs() {
		// Skips null rows and null criteria, keeps first-seen order and drops duplicates. Returns
		// an empty list, never null. For example, [[{aaid:[A,B]}],[{aaid:[A]}]] gives [A, B].
		List<String> aaids = new ArrayList<String>();
		if (accepted != null) {
			for (MatchCriteria[] row : accepted) {
				if (row == null) continue;
				for (MatchCriteria mc : row) {
					if (mc == null || mc.getAaid() == null) continue;
					for (String aaid : mc.getAaid()) {
						if (!aaids.contains(aaid)) {
							aaids.add(aaid);
						}
					}
				}
			}
		}
		return aaids;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
}
