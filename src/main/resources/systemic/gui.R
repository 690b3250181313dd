# Helpers that the console loads into R before anything else.

# R reading its commands from a pipe stops at the first error; this keeps it running.
options(error = expression(NULL))

# Raises a notification of the given type in the console: one line that starts with \001, then
# the type, a tab and the text, whose newlines travel as \002.
.gui.notify <- function(type, text = "") {
    cat("\001", type, "\t", gsub("\n", "\002", paste(text, collapse = "\n")), "\n", sep = "")
}

# Shows a function's arguments as the hint: "function (x, ...)" becomes "func(x, ...)".
.gui.hint <- function(hint, func) {
    .gui.notify("guihint", sub("^function ?", func, hint))
}

# Completes the R name capt (regexCapt is capt escaped for a regular expression): inserts what all
# the names that start with it share beyond it, and shows them as the hint when there are several.
.gui.complete <- function(capt, regexCapt) {
    names <- apropos(paste0("^", regexCapt), ignore.case = FALSE)
    if (length(names) == 0) return(invisible())
    common <- names[1]
    while (!all(startsWith(names, common))) common <- substr(common, 1, nchar(common) - 1)
    if (nchar(common) > nchar(capt)) .gui.notify("#insert_input", substring(common, nchar(capt) + 1))
    if (length(names) > 1) .gui.notify("guihint", paste(names, collapse = " "))
    invisible()
}
