"""Stand-in for the LLM chat server that JiChat asks: no model, only the protocol.

Serves the OpenAI-style chat completions call (POST JSON with "model" and "messages",
answer at choices[0].message.content) on localhost, at the port of bot_server_url in
src/main/res/values/strings.xml. The answer is worked out from the last user message:
its word count and its words in reverse order. A request without one gets a 400.
Start: python3 stubs/llm_server.py [port]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        questions = [m.get("content", "") for m in request.get("messages", []) if m.get("role") == "user"]
        if not questions:
            return self.reply(400, {"error": {"message": "The request has no user message"}})
        words = questions[-1].split()
        answer = f"You asked {len(words)} words; backwards they read: {' '.join(reversed(words))}"
        message = {"role": "assistant", "content": answer}
        self.reply(200, {"model": request.get("model"), "choices": [{"index": 0, "message": message}]})

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
