#!/bin/bash
# Launcher used by LinuxScriptExecutionHandler: runs its arguments as one shell command line,
# then marks the end of stdout and stderr with --EOF-- and exits with the command's status.
bash -c "$*"
status=$?
echo "--EOF--"
echo "--EOF--" >&2
exit $status
