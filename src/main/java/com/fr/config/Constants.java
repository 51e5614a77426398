/*
 * Holds the path segments used to build REST URLs and a local folder path for repository copies.
 */
package com.fr.config;

import java.io.File;

public class Constants {
    //rest api context path
    public final static String REST_API = "rest/api";

    //slug
    public final static String SLUG_PROJECTS = "projects";
    public final static String SLUG_REPOS = "repos";
    public final static String SLUG_BRANCHES = "branches";

    /**
     * With a classpath root of /app/target/classes/, the parent is /app/target, giving
     * /app/target/fine-git-repos.
     */
    public final static String LOCAL_ENV_PATH = new File(Constants.class.getResource("/").getPath())
                                                    .getParent().concat("/fine-git-repos");

}
