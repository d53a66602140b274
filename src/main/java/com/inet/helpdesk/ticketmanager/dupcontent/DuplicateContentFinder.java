/*
 * Marks the parts of one text, HTML or plain, that also appear in other texts, as character
 * ranges. Both sides are parsed into lines, each a tag position with a parent chain. The current
 * text's lines are indexed by content, and each non-empty line of every other text is looked up in
 * that index. A hit is extended line by line into a line range and merged with touching ranges of
 * the same source ids. The merged ranges are finally widened over enclosing tags into character
 * ranges, and the class keeps no state between calls.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Algorithm for to find duplicate positions in html
 */
public class DuplicateContentFinder {

    /**
     * A single matching line counts as a duplicate only if it has at least this many words, while
     * two or more consecutive matching lines always count.
     */
    static final int MIN_WORD_COUNT = 50; //if less than 50 words => use separately

  /**
   * Find the positions of the text that also exist in other texts.
   *
   * @param content the current text
   * @param isHtml  is content html?
   * @param others  the other texts
   * @param normalizeImgPath function to normalize img src
   * @return a list of ranges containing positions to be marked as duplicated or null
   */
  @Nullable
  public List<DuplicateRange> findDuplicatePositions(@Nonnull String content, boolean isHtml, @Nonnull Iterator<IdContent> others
                                                    ,@Nonnull Function<String, String> normalizeImgPath) {
    // Shared by every parse call below, so an image keyed by alt text and size in one text
    // resolves to the same normalized source in the others.
    Map<String, String> altImageIds = new HashMap<>();
    ArrayList<LineContent> currentLines = parse(content, isHtml, normalizeImgPath, altImageIds);

    HashMap<LineContent, List<Integer>> lineMap = new HashMap<>();
    // Each list ends up holding its line indexes in descending order, and lines with zero words
    // are never indexed, so they cannot start a match.
    for (int i = currentLines.size() - 1; i >= 0; i--) {
      //Attention: Iterating from top to bottom results in the maximum range in one node.
      LineContent line = currentLines.get(i);
      if (line.getWordCount() != 0) {
        // LineContent maybe differ, if ID is different or word count is different
        lineMap.computeIfAbsent(line, (l) -> new ArrayList<>()).add(i);
      }
    }

    ArrayList<DuplicateRange> lineMatches = new ArrayList<>();

    while (others.hasNext()) {
      IdContent otherContent = others.next();
      ArrayList<LineContent> otherLines = parse(otherContent.getContent(), otherContent.isHtml(), normalizeImgPath, altImageIds);
      LineIterator otherIterator = new LineIterator(otherLines);

      while (true) {
        LineContent otherLine = otherIterator.nextNotEmptyLine();
        if (otherLine == null) {
          break;
        }
        List<Integer> idxes = lineMap.get(otherLine);
        if (idxes == null) {
          continue;
        }

        // checkPossibleMatch advances the other iterator while comparing, so it is reset to this
        // position after each candidate; otherwise the next candidate, and the outer loop, would
        // continue from the wrong line.
        int otherIdx = otherIterator.getIdx();
        for (Integer idx : idxes) {
          checkPossibleMatch(lineMatches, idx, currentLines, otherIterator, otherContent.getId());
          otherIterator.setIdx(otherIdx);
        }
      }
    }

    // No match gives null rather than an empty list, and the caller stores that value as is.
    if (lineMatches.isEmpty()) {
      return null;
    }

    ArrayList<DuplicateRange> result = new ArrayList<>();
    // Each merged line range becomes one or more character ranges, and the pieces of one line
    // range share a GUID.
    for (DuplicateRange lineRange : lineMatches) {
      appendCharacterRangeTo(result, currentLines, lineRange);
    }

    return result;
  }

  /**
   * Converts a line range into character positions, widening it to the largest enclosing tags that
   * stay clear of the neighbouring lines.
   */
  private void appendCharacterRangeTo(@Nonnull ArrayList<DuplicateRange> result, @Nonnull ArrayList<LineContent> currentLines, @Nonnull DuplicateRange lineRange) {
    int fromLine = lineRange.getFrom();
    int toLine = lineRange.getTo();

    int lineCount = currentLines.size();
    LineContent firstDuplicateLine = currentLines.get(fromLine);
    LineContent lastDuplicateLine = currentLines.get(toLine);

    // An ancestor may start no earlier than the previous line's end and end no later than the next
    // line's start; at the first or last line the bounds are -1 and Integer.MAX_VALUE, so any
    // ancestor fits on that side.
    int notIncludedFromPos = fromLine == 0 ? -1 : currentLines.get(fromLine - 1).getTo();
    int notIncludedToPos = toLine == lineCount - 1 ? Integer.MAX_VALUE : currentLines.get(toLine + 1).getFrom();
    // expand parents to max possible size
    TagPosition firstParent = findNotIncludedTopmostParent(firstDuplicateLine, notIncludedFromPos, notIncludedToPos);
    TagPosition lastParent = findNotIncludedTopmostParent(lastDuplicateLine, notIncludedFromPos, notIncludedToPos);

    // When the two widened ends sit under different parents, the range is emitted as consecutive
    // pieces, each starting at a widened tag and ending at the last line end that still fits
    // inside that tag's parent and before the next line.
    if (firstParent.getParent() != lastParent.getParent()) {
      GUID uid = GUID.generateNew();
      while (true) {
        int to = firstParent.getTo();
        TagPosition parent = firstParent.getParent();
        int maxTo = Math.min(notIncludedToPos, parent != null ? parent.getTo() : to);
        int level = firstParent.getLevel();
        TagPosition next = null;

        // Walks the lines ending after to: a line ending within maxTo is climbed to firstParent's
        // level and absorbed if that ancestor also ends within maxTo; the first line that does not
        // fit starts the next piece.
        LOOP:
        for (int i = fromLine; i <= toLine; i++) {
          TagPosition line = currentLines.get(i);
          int currentTo = line.getTo();
          if (currentTo <= to) {
            continue;
          }
          if (currentTo > maxTo) {
            next = line;
          } else {
            while (line.getLevel() > level) {
              line = line.getParent();
            }
            currentTo = line.getTo();
            if (currentTo <= maxTo) {
              to = currentTo;
              continue;
            }
            next = currentLines.get(i);
          }
          break LOOP;
        }
        result.add(new DuplicateRange(firstParent.getFrom(), to, lineRange.getIds(), uid));
        if (next == null) {
          break;
        }
        // The next piece starts after this piece's end and may widen only up to lastParent's end.
        firstParent = findNotIncludedTopmostParent(next, to, lastParent.getTo());
      }

    } else {
      // Same parent: one range from the first widened start to the last widened end.
      int from = firstParent.getFrom();
      int to = lastParent.getTo();
      DuplicateRange range = new DuplicateRange(from, to, lineRange.getIds(), GUID.generateNew());
      result.add(range);
    }
  }

  /**
   * Compares the current text at the matched line toLine with the other text in lockstep, until
   * either runs out of non-empty lines or a pair differs; lineCount counts the matched line plus
   * each further equal pair.
   */
  private void checkPossibleMatch(@Nonnull ArrayList<DuplicateRange> lineMatches, int toLine, @Nonnull ArrayList<LineContent> currentLines,
                                  LineIterator otherIterator, int contentId) {
    LineIterator currentIterator = new LineIterator(currentLines, toLine);
    int lineCount = 1;
    LineContent otherLine;
    while (true) {
      LineContent line = currentIterator.nextNotEmptyLine();
      otherLine = otherIterator.nextNotEmptyLine();
      if (line == null || otherLine == null || !line.lineEquals(otherLine)) {
        break;
      }
      lineCount++;
    }
    // Example: a lone shared line of 30 words is dropped, one of 50 or more is kept, and any two
    // consecutive shared lines are kept.
    if (lineCount >= 2 || currentLines.get(toLine).getWordCount() >= MIN_WORD_COUNT) {
      HashSet<Integer> ids = new HashSet<>();
      ids.add(contentId);
      for (int i = toLine + 1; i < currentLines.size(); i++) {
        LineContent line2 = currentLines.get(i);
        if (line2.getWordCount() == 0) {
          toLine++;
        } else {
          break;
        }
      }
      // The start is the line after the point where the current iterator stopped comparing.
      int fromLine = currentIterator.getIdx() + 1;
      mergeLineRangeTo(lineMatches, new DuplicateRange(fromLine, toLine, ids, null));
    }
    if (otherLine != null) {
      otherIterator.back();
    }
  }

  // merges lines ranges to increase their size
  private void mergeLineRangeTo(@Nonnull ArrayList<DuplicateRange> lineMatches, @Nonnull DuplicateRange lineRange) {
    // Only the first fitting entry is changed, and the result is not merged again with other
    // entries. Example: existing 3..5 for ids {7} and new 6..8 for {7} become 3..8; for ids {7}
    // and {9} they stay apart unless both bounds are identical, in which case the ids are united.
    int to = lineRange.getTo();
    int from = lineRange.getFrom();
    HashSet<Integer> ids = lineRange.getIds();

    for (int i = 0; i < lineMatches.size(); i++) {
      DuplicateRange match = lineMatches.get(i);
      if (match.getTo() == to && match.getFrom() == from) {
        match.getIds().addAll(ids);
        return;
      }
      if (match.getTo() >= from - 1 && match.getFrom() <= to + 1 // also different neighbours (text node is separated by the end of the tag)
          && match.getIds().equals(ids)) {
        match = new DuplicateRange(Math.min(match.getFrom(), from), Math.max(match.getTo(), to), ids, null);
        lineMatches.set(i, match);
        return;
      }
    }
    lineMatches.add(lineRange);
  }

  @Nonnull
  private static TagPosition findNotIncludedTopmostParent(@Nonnull TagPosition duplicateLine, int notIncludedFromPos, int notIncludedToPos) {
    // find topmost parent/ancestor, but it should not include other lines
    while (true) {
      // Climbs while the parent lies fully inside the gap between the neighbouring lines, and
      // stops at the first parent crossing either bound or at the root; if even the direct parent
      // does not fit, the input itself is returned.
      TagPosition parent = duplicateLine.getParent();
      if (parent != null && parent.getFrom() >= notIncludedFromPos && parent.getTo() <= notIncludedToPos) {
        duplicateLine = parent;
        continue;
      }
      break;
    }
    return duplicateLine;
  }

  //parse html or plain text content
  @Nonnull
  private ArrayList<LineContent> parse(@Nonnull String content, boolean isHtml, @Nonnull Function<String, String> normalizeImgPath, @Nonnull Map<String, String> altImageIds) {
    if (isHtml) {
      // A fresh callback per call, because the callback collects its lines, buffer and open-tag
      // state in fields.
      DuplicateContentParserCallback callback = new DuplicateContentParserCallback();
      return callback.parse(content, normalizeImgPath, altImageIds);
    }
    return parsePlainText(content);
  }

  /**
   * Each line break ends a line, and all lines hang under one root spanning the whole text; empty
   * lines still get an entry, so line indexes follow the text.
   */
  private ArrayList<LineContent> parsePlainText(@Nonnull String content) {
    ArrayList<LineContent> lines = new ArrayList<>();
    int length = content.length();
    TagPosition root = new TagPosition(null, 0);
    root.setTo(length);

    int idx = 0;
    int lineStart = 0;
    for (int i = 0; i < length; i++) {
      char ch = content.charAt(i);
      switch (ch) {
        // Leading spaces and '>' are skipped: for "> > hello" idx moves past the first four
        // characters, so the stored text is "hello".
        case ' ':
        case '>':
          if (i == idx) {
            idx++;
          }
          break;
        case '\r':
        case '\n':
          LineContent currentLine = new LineContent(root, lineStart);
          lines.add(currentLine);
          if (i > idx) {
            char[] data = new char[i - idx];
            content.getChars(idx, i, data, 0);
            currentLine.addText(data);
          }
          if (ch == '\r' && i + 1 < length && content.charAt(i + 1) == '\n') {
            //\r\n is one line break
            i++;
          }
          // A line ends where the next one starts, so consecutive lines cover the text without
          // gaps.
          lineStart = idx = i + 1;
          currentLine.setTo(idx);
          break;
      }
    }
    // A final line without a trailing break is added only if text remains after skipping, so
    // trailing spaces or '>' alone add no line.
    if (idx < length) {
      LineContent currentLine = new LineContent(root, lineStart);
      currentLine.setTo(length);
      lines.add(currentLine);

      char[] data = new char[length - idx];
      content.getChars(idx, length, data, 0);
      currentLine.addText(data);
    }

    return lines;
  }

}
