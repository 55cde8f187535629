package dw.design.ModernArchitectureIdeas.model

// The server's answer to getPost: post is null when it holds no post of that id.
class PostResponse {
    var post: PostModel? = null
}
