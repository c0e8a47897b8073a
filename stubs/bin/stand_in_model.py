# The "model" rule every stand-in in stubs/bin answers by; not a real model, and not
# a program: the stand-ins import it. Standard library only. A reply is always computed from the
# last user text the stand-in was given:
#   call <tool> <JSON object>  a call of that tool (unless a tool result follows it)
#   fail <message>             a failure carrying the message
#   sleep <seconds>            wait that long before answering (the CLIs and the ACP agent)
# after a tool result: "<tool> returned: <its first line>"; otherwise "You said: <last user text>".
import json
import re

# User messages the app's session engine adds; they are not the person's text.
ENGINE = ("(From the engine", "[System:", "[Summary of earlier session]", "[What was read before writing]")


def conversation(text):
    """The text between <conversation> tags, as CodexCli, GeminiCli and AcpReply frame it, or all of it."""
    start, end = text.find("<conversation>\n"), text.rfind("\n</conversation>")
    return text[start + len("<conversation>\n"):end] if 0 <= start < end else text


def last_turn(prompt):
    """The last user text of a prompt, and (tool, result text) of a tool result after it, or None.

    A prompt that is ToolTags' transcript is read section by section; any other is the user text."""
    prompt = prompt.strip()
    if not prompt.startswith("The conversation so far"):
        return prompt, None
    lines, sections = re.sub(r"\n+Write the assistant's next reply\.$", "", prompt).split("\n"), []
    for i, line in enumerate(lines):
        head = re.fullmatch(r"\[(user|assistant|tool result: (.*)|[a-z_]+)\]", line)
        if head and lines[i - 1] == "":
            sections.append((head.group(1), head.group(2), []))
        elif sections:
            sections[-1][2].append(line)
    user, result = "", None
    for kind, tool, body in sections:
        text = "\n".join(body).strip()
        if kind == "user" and not text.startswith(ENGINE):
            user, result = text, None
        elif tool is not None:
            result = (tool.strip(), text)
    return user, result


def pause(user):
    """The seconds a `sleep <seconds>` line asks to wait before answering, or 0."""
    found = re.search(r"^\s*sleep\s+([\d.]+)\s*$", user, re.M)
    return float(found.group(1)) if found else 0


def decide(user, result=None):
    """("fail", message), ("text", reply) or ("calls", [(tool, arguments)]) for the last user text."""
    lines = [line.strip() for line in user.split("\n")]
    failure = next((line[5:].strip() for line in lines if line.startswith("fail ")), None)
    if failure:
        return "fail", failure
    if result:
        # The first line of the result itself, past the fence the app wraps an untrusted one in.
        first = next((l.strip() for l in result[1].split("\n") if l.strip() and not l.startswith("<untrusted ")), "")
        return "text", "%s returned: %s" % (result[0], first)
    calls = []
    for line in lines:
        call = re.fullmatch(r"call\s+(\S+)\s+(\{.*\})", line)
        if call:
            try:
                calls.append((call.group(1), json.loads(call.group(2))))
            except ValueError:
                pass
    return ("calls", calls) if calls else ("text", "You said: " + user)


def status(failure):
    """The HTTP status a failure message starts with, for the servers; 400 when it names none."""
    named = re.match(r"([45]\d\d)\b", failure)
    return int(named.group(1)) if named else 400


def tagged(calls):
    """Calls written as text, for a client that sent no tools: one <tool_calls> block at the end."""
    block = json.dumps([{"name": name, "arguments": arguments} for name, arguments in calls])
    return "Calling %s.\n<tool_calls>%s</tool_calls>" % (", ".join(name for name, _ in calls), block)


def reply(user, result=None):
    """decide(), with any calls written as text: ("fail", message) or ("text", reply)."""
    kind, value = decide(user, result)
    return ("text", tagged(value)) if kind == "calls" else (kind, value)


def words(text):
    """Tokens, as the stand-ins count them."""
    return len(text.split())


def pieces(text):
    """The text in the chunks it streams in, a word each; joined, they are the text."""
    return re.findall(r"\S+\s*|\s+", text) or [text]
