/*
 * Checks a caller-supplied path against the documentation repository root from
 * LocalGitRepositoryService, then writes the text there and answers with the repository-relative
 * path. Every rejected input becomes a MarkdownException carrying its HTTP status. Nothing is
 * written unless all checks pass.
 */
package pro.drarinia.axenapi.web.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.exception.git.MarkdownException;
import pro.drarinia.axenapi.web.model.SaveMarkdownPost201Response;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

/**
 * Saves page text into the working tree of the documentation repository.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MarkdownService {

    private final LocalGitRepositoryService localGitRepositoryService;

    /**
     * Writes the text as UTF-8 to the path relative to the repository root (a leading "/" is
     * dropped), creating missing directories.
     *
     * @throws MarkdownException 400 without text, path or repository, or for a path outside the
     *                           repository; 500 when the file cannot be written
     */
    public SaveMarkdownPost201Response saveMarkdownToFile(String markdown, String filePath) {
        String root = localGitRepositoryService.getRepositoryLocalPath();
        if (root == null) {
            throw new MarkdownException("Documentation repository is not configured", HttpStatus.BAD_REQUEST);
        }
        // Empty markdown is allowed and writes an empty file; only a null text or a blank path is
        // rejected.
        if (markdown == null || StringUtils.isBlank(filePath)) {
            throw new MarkdownException("markdown and filePath are required", HttpStatus.BAD_REQUEST);
        }
        Path base = Path.of(root).toAbsolutePath().normalize();
        Path target;
        try {
            // Leading slashes and backslashes are stripped so the path resolves under the root
            // instead of replacing it. normalize then folds .. segments, so "docs/../../x" lands
            // outside base and fails the next check.
            target = base.resolve(StringUtils.stripStart(filePath.trim(), "/\\")).normalize();
        } catch (InvalidPathException e) {
            throw new MarkdownException("Invalid file path: " + filePath, HttpStatus.BAD_REQUEST);
        }
        // Path.startsWith compares whole name elements, so a sibling such as /repo2 does not pass
        // for /repo. A path that folds to the root itself, such as ".", is refused because it
        // names the directory.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new MarkdownException("File path is outside the documentation repository: " + filePath,
                    HttpStatus.BAD_REQUEST);
        }
        try {
            // The parent is never null here because the target lies strictly below base.
            Files.createDirectories(target.getParent());
            Files.writeString(target, markdown, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to save markdown to {}: {}", target, e.getMessage(), e);
            throw new MarkdownException("Failed to save markdown: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // Backslashes become forward slashes so the returned path looks the same on every
        // platform.
        String relative = base.relativize(target).toString().replace('\\', '/');
        log.info("Markdown saved to {}", relative);
        return new SaveMarkdownPost201Response().filePath(relative).message("Markdown saved");
    }
}
