#!/usr/bin/env bash
# The jobs through ./start, each start in its own folder. Run after `mvn package`.
prefix='§8[§5§lExampleNetwork§8]'
none="${prefix}Dieser Spieler hat kein Joinme ausgeführt oder es ist abgelaufen."

# session CONFIG [PERMISSION...] <<< LINES: the output in $out; config.yml is CONFIG unless empty.
session() {
    dir=$(mktemp -d -p "$work") && mkdir -p "$dir/plugins/JoinME"
    [ -z "$1" ] || echo "$1" > "$dir/plugins/JoinME/config.yml"
    out=$(cd "$dir" && "$top/start" "${@:2}" 2>/dev/null)
}

# has LINE...: each is a line of the output.
has() {
    for line; do grep -qxF -- "$line" <<< "$out" || { echo "  missing: $line"; return 1; }; done
}

test_start() {
    session '' < /dev/null
    [ "$(sed -n '1p;5p' <<< "$out")" = "$(printf '%s§8§m-------------------------------\n' "$prefix" "$prefix")" ]
    [ "$(cat "$dir/plugins/JoinME/config.yml")" = "Prefix: $prefix"$'\nDisabled-Server: Hub-1\nPermission: clay.joinme' ]
    local edited=$'Prefix: \'§6[Net]\'\nDisabled-Server: Lobby-1\nPermission: clay.joinme'
    session "$edited" clay.joinme <<< $'Alice@Lobby-1\nAlice /joinme'
    has '§6[Net]§8§m-------------------------------' 'Alice: §6[Net]Dieser Server ist gesperrt.'
    [ "$(cat "$dir/plugins/JoinME/config.yml")" = "$edited" ]
    # Only Prefix: no permission is asked and no server is locked.
    session 'Prefix: x' <<< $'Alice@Hub-1\nAlice /joinme'
    has 'Alice: §7Der Spieler §9Alice §7Spielt §9Hub-1'
}

test_share() {
    session '' clay.joinme <<< $'Alice@Lobby-1\nBob@Lobby-2\nAlice /joinme'
    local rule='§8§m--------------------------------------------'
    local link='{"clickEvent":{"action":"run_command","value":"/joinme Alice"},"hoverEvent":{"action":"show_text","value":[{"text":"§8* §9Server Beitreten §8*"}]},"text":"§8» §a§lKlicke hier um zu Joinen §8(§7Lobby-1§8)"}'
    for player in Alice Bob; do
        [ "$(grep "^$player: " <<< "$out")" = "$(printf "$player: %s\n" "$rule" ' ' '§7Der Spieler §9Alice §7Spielt §9Lobby-1' "$link" ' ' "$rule")" ]
    done
    # Not on the Disabled-Server, in any letter case.
    session '' clay.joinme <<< $'Alice@Hub-1\nCarol@hUB-1\nBob@Lobby-2\nAlice /joinme\nCarol /joinme\nBob /joinme Alice'
    has "Alice: ${prefix}Dieser Server ist gesperrt." "Carol: ${prefix}Dieser Server ist gesperrt." "Bob: $none"
    [[ $(grep -c gesperrt <<< "$out") = 2 && $out != *'Der Spieler'* ]]
}

test_follow() {
    session '' clay.joinme <<< $'Alice@Lobby-1\nBob@Lobby-2\nBob /joinme Nobody\nBob /joinme Alice\nAlice /joinme\nAlice@Lobby-3\nwait 9\nBob /joinme Alice\nwait 1\nBob /joinme Alice'
    has "Bob: ${prefix}Dieser Spieler ist nicht Online." 'Bob -> Lobby-1'
    [ "$(grep -cxF "Bob: $none" <<< "$out")" = 2 ]
}

test_refusals() {
    session '' clay.joinme <<< $'Alice@Lobby-1\nAlice /joinme Bob Carol\njoinme'
    has "Alice: ${prefix}§cSyntax: §7/joinme §9<opt. NAME>" "${prefix}§cDu bist kein Spieler."
    session '' other.permission <<< $'Alice@Lobby-1\nAlice /joinme'
    has 'Alice: §cno_permission'
    [[ $out != *'Der Spieler'* ]]
}

top=$(cd "$(dirname "$0")/.." && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
passed=0 failed=0
for test in $(declare -F | awk '$3 ~ /^test_/ { print $3 }'); do
    (set -e; "$test")
    if [ $? = 0 ]; then passed=$((passed + 1)); else failed=$((failed + 1)); echo "FAILED: $test"; fi
done
echo "$passed passed, $failed failed"
[ "$failed" = 0 ]
