// Runs every job of BitbucketTools against a server, such as the stand-in in stubs/.
// Run: java -cp "target/classes:target/lib/*" examples/ListRepos.java ENDPOINT USER PASSWORD PROJECT REPO

import com.fr.git.BitbucketTools;
import com.fr.git.repo.GitRepo;

import java.util.List;
import java.util.Set;

public class ListRepos {
    public static void main(String[] args) {
        BitbucketTools tools = new BitbucketTools(args[0], args[1], args[2]);
        String project = args[3];
        System.out.println("ssh links: " + tools.getRemoteGitUrls(project, true));
        System.out.println("all links: " + tools.getRemoteGitUrls(project, false));
        for(Set<GitRepo> repos : List.of(tools.getRepos(project), tools.getRepos(project, "http"))) {
            for(GitRepo repo : repos) {
                System.out.println(repo + " -> " + repo.getGitHref());
            }
        }
        System.out.println(tools.getGitRepo(project, args[4], "http"));
    }
}
