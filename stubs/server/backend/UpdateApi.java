// Backend stand-in (the app's server can't be had): the update check; the store holds the newest version and upload/app/tfb.apk.
package backend;

final class UpdateApi {
	static void register(Backend b) {
		b.register("app/version.html", UpdateApi::version);
	}

	/** The newest version; the app (field versionName) decides whether it is newer than its own. */
	static Reply version(Request r) {
		return Reply.ok(Json.obj("version", r.store.version(), "url", r.base + "upload/app/tfb.apk",
				"notes", r.store.notes()));
	}
}
