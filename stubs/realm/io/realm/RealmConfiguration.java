package io.realm;

/** Realm stand-in: the default configuration, holding the app's migration. */
public class RealmConfiguration {

    /**
     * Only kept here: nothing in this stub calls migrate, whereas Realm runs the migration when it
     * opens a file with an older schema version.
     */
    final RealmMigration migration;

    private RealmConfiguration(RealmMigration migration) {
        this.migration = migration;
    }

    public static class Builder {
        private RealmMigration migration;

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(migration);
        }
    }
}
