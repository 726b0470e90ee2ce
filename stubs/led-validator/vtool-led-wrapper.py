#!/usr/bin/env python3
"""Stand-in for the maker's HTML5+LED validator wrapper, which is not served.

Usage: vtool-led-wrapper.py FILE.html
Checks the HTML with the standard library's html.parser: a missing doctype, end tags without a
start tag and elements left open. Each problem goes to stderr as one line, notes go to stdout;
vtool reports stderr lines as errors and stdout lines as info messages.
"""
import sys
from html.parser import HTMLParser

VOID = {"area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param",
        "source", "track", "wbr"}
OPTIONAL_END = {"html", "head", "body", "p", "li", "dt", "dd", "tr", "td", "th", "thead", "tbody",
                "tfoot", "colgroup", "option", "optgroup", "rb", "rt", "rtc", "rp"}


class LedChecker(HTMLParser):
    def __init__(self):
        super().__init__(convert_charrefs=True)
        self.open = []
        self.problems = []
        self.doctype = False

    def where(self):
        line, col = self.getpos()
        return "%d:%d" % (line, col + 1)

    def handle_decl(self, decl):
        if decl.lower().startswith("doctype"):
            self.doctype = True

    def handle_starttag(self, tag, attrs):
        if tag not in VOID:
            self.open.append((tag, self.where()))

    def handle_endtag(self, tag):
        if tag in VOID:
            return
        names = [name for name, _ in self.open]
        if tag not in names:
            self.problems.append("%s: end tag </%s> has no matching start tag." % (self.where(), tag))
            return
        while self.open:
            name, pos = self.open.pop()
            if name == tag:
                break
            if name not in OPTIONAL_END:
                self.problems.append("%s: element <%s> is not closed before </%s>." % (pos, name, tag))

    def finish(self):
        self.close()
        for name, pos in reversed(self.open):
            if name not in OPTIONAL_END:
                self.problems.append("%s: element <%s> is not closed." % (pos, name))
        if not self.doctype:
            self.problems.insert(0, "1:1: the document has no <!DOCTYPE html>.")


def main(argv):
    if len(argv) != 2:
        sys.stderr.write("usage: vtool-led-wrapper.py FILE.html\n")
        return 2
    try:
        with open(argv[1], encoding="utf-8") as handle:
            text = handle.read()
    except (OSError, UnicodeDecodeError) as err:
        sys.stderr.write("%s: %s\n" % (argv[1], err))
        return 1
    checker = LedChecker()
    checker.feed(text)
    checker.finish()
    for problem in checker.problems:
        sys.stderr.write(problem + "\n")
    sys.stdout.write("HTML5+LED check of %s: %d problem(s).\n" % (argv[1], len(checker.problems)))
    return 1 if checker.problems else 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
